/*
 * Reads single values from a settings file written as key=value lines.
 */
package torsanex.Common;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class Functions {

    // 設定ファイル（1行に key=value）からkeyの値を取得、なければnull
    public static String has(String path, String key) {
        try {
            for (String line : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8)) {
                // The limit of 2 keeps any later '=' in the value, so a=b=c gives b=c for key a;
                // lines without '=' are skipped.
                String[] kv = line.split("=", 2);
                if (kv.length == 2 && kv[0].trim().equals(key))
                    return kv[1].trim();
            }
        } catch (IOException e) {
            // A read failure is only printed, so the method returns null just as for a missing
            // key.
            e.printStackTrace();
        }
        return null;
    }

}
