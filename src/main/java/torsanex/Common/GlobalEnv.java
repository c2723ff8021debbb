/*
 * Holds the static settings that locate the user's config file: home directory, path separator and
 * file name.
 */
package torsanex.Common;

public class GlobalEnv {

    // ユーザのホームディレクトリ
    public static String USER_HOME = System.getProperty("user.home");
    // ファイルの区切り文字
    public static String OS_FS = System.getProperty("file.separator");
    // ホームディレクトリに置く設定ファイル名
    public static String configFile = ".ssqlconfig";

}
