// 例: エディタの役割をする短いプログラム。引数の .ssql ファイルのクエリで autoCorrect を呼び、
// 候補のタブと、返された適用・プレビューボタンを窓に表示する（ボタンの動作は組み込むエディタのもの）。
import java.awt.BorderLayout;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import torsanex.AutoCorrect.AutoCorrect;

/**
 * Reads a query from the file named by the first argument. Then, on the Swing event thread, it has
 * autoCorrect fill a tabbed pane and return buttons, which go into a panel below the tabs in a
 * 600×400 window.
 */
public class AutoCorrectExample {

    public static void main(String[] args) throws Exception {
        // The file is read before invokeLater, so a missing argument or an unreadable file ends
        // main with an exception and no window opens.
        String query = Files.readString(Path.of(args[0]));
        SwingUtilities.invokeLater(() -> {
            JTabbedPane tabs = new JTabbedPane();
            JPanel panel = new JPanel();
            for (JButton button : new AutoCorrect().autoCorrect(tabs, query, panel))
                panel.add(button);

            JFrame frame = new JFrame("AutoCorrect");
            frame.add(tabs, BorderLayout.CENTER);
            frame.add(panel, BorderLayout.SOUTH);
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.setSize(600, 400);
            frame.setVisible(true);
        });
    }

}
