/*
 * Proposes fixes for a query whose square brackets do not balance, and shows them as tabs. When
 * the counts of '[' and ']' differ, autoCorrect sends the query to a correction server through
 * SocketClient.correct and splits the reply into candidates. It drops candidates whose brackets
 * cross '{}' nesting levels, locates each edit with getLineIndex and ranks it with getScore.
 * getScore uses distinct-value counts that getCharacteristics reads from a database named in a
 * config file. When the counts match, the query goes to SocketClient.rnn instead and the reply is
 * shown as a single tab.
 */
package torsanex.AutoCorrect;

import java.awt.Color;
import java.awt.Dimension;
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import org.postgresql.util.PSQLException;

import torsanex.Common.Functions;
import torsanex.Common.GlobalEnv;

public class AutoCorrect {

    // 修正前後のクエリで修正部分の先頭と末尾のindexの取得
    public static int[] getLineIndex(String beforeQuery, String afterQuery) {

        // Compares only the shared prefix length; the first differing position decides the span to
        // highlight, and the character the candidate has there chooses its width.
        int len = Math.min(beforeQuery.length(), afterQuery.length());
        for (int i = 0; i < len; i++) {
            if (beforeQuery.charAt(i) != afterQuery.charAt(i)) {
                // An inserted ']' is taken together with the character after it. For example,
                // "[a,b" against "[a],b" differs at 2, giving {2,4}, which covers "],".
                if (afterQuery.charAt(i) == ']') { // 右括弧を挿入したとき
                    return new int[] {i, i + 2};
                } else if (afterQuery.charAt(i) == '\n') {
                    // A newline at the differing position is marked by the character just before
                    // it, so the span never starts on the line break itself.
                    return new int[] {i - 1, i}; // 改行のみ削除された場合
                } else {
                    return new int[] {i, i + 1};
                }
            }
        }
        // There is no difference within the shared prefix, so the edit is at the end. For "abc]"
        // becoming "abc", len is 3 and equals the candidate length, giving {2,3} on the last
        // remaining 'c'. For "a[b" becoming "a[b]", the result is {3,4}, the appended ']'.
        if (afterQuery.length() == len) // 末尾の文字が削除された場合は直前の文字
            len--;
        return new int[] {len, len + 1};
    }

    // 個々の修正候補のスコアを計算
    public int getScore(String afterQuery, int startIndex, int endIndex,
            HashMap<String, Integer> characteristics) {

        // Adds fixed bonuses and penalties that depend on whether the edited span is an inserted
        // ']', an inserted '[', or anything else; a higher total ranks the candidate earlier.
        int score = 0;
        int endLf = 0; // 修正部分より後ろの最初の改行
        int startLf = 0; // 修正部分より前の最後の改行
        int startSquare = 0; // 直前の[または]の位置

        // Text before and after the edited span; the nearest attribute on each side is searched
        // for in these two pieces.
        String beforeQuery = afterQuery.substring(0, startIndex);
        String fromBeforeQuery = afterQuery.substring(endIndex);

        // 修正部分の前後の改行を取得
        for (int i = endIndex; i < afterQuery.length(); i++) {
            // endLf becomes the first newline at or after the span, or -1 if there is none. With
            // -1, the substring(endIndex, endLf + 1) calls below throw, and their catch skips that
            // bonus.
            if (afterQuery.charAt(i) == '\n') {
                endLf = i;
                break;
            } else {
                endLf = -1;
            }
        }
        // startLf is the last newline at or before startIndex, or -1. With -1, substring(startLf,
        // ...) throws, so the bonuses that read it are skipped for a span on the first line.
        for (int i = startIndex; i >= 0; i--) {
            if (afterQuery.charAt(i) == '\n') {
                startLf = i;
                break;
            } else {
                startLf = -1;
            }
        }
        // Nearest '[' or ']' before the span; it bounds the same-level text read in the '['
        // branch. When none is found it stays 0, so that text starts at index 1.
        for (int i = startIndex - 1; i >= 0; i--) {
            if (afterQuery.charAt(i) == '[' || afterQuery.charAt(i) == ']') {
                startSquare = i; // 直前の[を検出
                break;
            } else {
                startSquare = 0;
            }
        }
        // テーブル名.属性名 の形式（ファイル名は除く）
        Pattern p = Pattern.compile("[a-zA-Z]\\w*\\.(?!.*(html|ssql|css|js|sql|png|jpg|jpeg|gif))\\w+");
        // The lookahead rejects a dotted name when any of the listed extensions appears anywhere
        // after its dot on the rest of that line.
        Matcher m1 = p.matcher(beforeQuery);
        Matcher m2 = p.matcher(fromBeforeQuery);
        String beforeAttribute = "";
        String fromAttribute = "";
        int[] beforeAttributeIndex = new int[] {-1, -1};
        int[] fromAttributeIndex = new int[] {-1, -1};

        // 後ろから見て最初に出現する属性
        while (m1.find()) {
            // Overwritten on every match, so it ends up holding the last attribute before the
            // span.
            beforeAttribute = m1.group();
            beforeAttributeIndex[0] = m1.start();
            beforeAttributeIndex[1] = m1.end();
        }

        // 前から見て最初に出現する属性
        if (m2.find()) {
            fromAttribute = m2.group();
            fromAttributeIndex[0] = m2.start();
            fromAttributeIndex[1] = m2.end();
        }

        // Matches an inserted ']' optionally followed by spaces, commas or '!', which covers the
        // two-character span getLineIndex returns for ']'.
        if (afterQuery.substring(startIndex, endIndex).matches("] *(,|!)*")) { // 挿入された]が出現するとき
            // 修正部分以降からfrom句までに属性が出現しないとき
            if (!p.matcher(afterQuery.substring(endIndex).split("from|FROM|From")[0]).find())
                score += 20;

            // 挿入された]がインデントと改行のみの後に出現するとき
            try {
                // The bonus applies when only whitespace and at most one ',' or '!' remain up to
                // the next newline, or when only whitespace, including the newline itself, lies
                // between the previous newline and the span.
                if (afterQuery.substring(endIndex, endLf + 1).matches("\\s*(,|!)?\\s*")
                        || afterQuery.substring(startLf, startIndex).matches("\\s*"))
                    score += 10;
            } catch (Exception e) {}

            // 修正部分の前後の属性の間に括弧がなく、前後の属性のテーブルが異なるとき
            try {
                // Needs an attribute on both sides: if either index is still -1, substring throws
                // and no bonus is given. The table parts are compared as the text before the first
                // '.'.
                if (!beforeQuery.substring(beforeAttributeIndex[1]).contains("[")
                        && !beforeQuery.substring(beforeAttributeIndex[1]).contains("]")
                        && !fromBeforeQuery.substring(0, fromAttributeIndex[0]).contains("[")
                        && !fromBeforeQuery.substring(0, fromAttributeIndex[0]).contains("]")
                        && !(beforeAttribute.split("\\.")[0]).equals(fromAttribute.split("\\.")[0]))
                    score += 5;
            } catch (Exception e) {}

        } else {

            // A lone inserted '['; its span is one character wide, from getLineIndex's default
            // case.
            if (afterQuery.substring(startIndex, endIndex).equals("[")) { // 挿入された[が出現する
                // 同じ階層の属性のcharacteristics取得
                HashMap<String, Integer> hashMap = new HashMap<String, Integer>();
                // Attributes between the previous bracket and the new '[' form the same nesting
                // level. Only those that have a distinct-value count are kept.
                String sameLayer = afterQuery.substring(startSquare + 1, startIndex);
                Matcher m3 = p.matcher(sameLayer);
                while (m3.find()) {
                    if (characteristics.get(m3.group()) != null)
                        hashMap.put(m3.group(), characteristics.get(m3.group()));
                }

                // 同じ階層の属性のcharacteristicsに値の種類の多いものがある
                if (!hashMap.isEmpty()) {
                    // Subtracts 1 for each same-level attribute with more than 20 distinct values.
                    // For example, counts of 5, 30 and 120 give -2.
                    int maxValue = 20;
                    for (String key : hashMap.keySet()) {
                        if (hashMap.get(key) > maxValue)
                            score -= 1;
                    }
                }

                // 挿入された[が改行のみの後に出現する
                try {
                    // Unlike the ']' case, the text before the span may also contain '['
                    // characters, so "\n  [[" still qualifies for +10.
                    if (afterQuery.substring(endIndex, endLf + 1).matches("\\s*")
                            || afterQuery.substring(startLf, startIndex)
                                    .matches("(\\[|\\s)*"))
                        score = score + 10;
                } catch (Exception e) {}

                // 修正部分の前後の属性の間に括弧がなく、前後の属性のテーブルが異なるとき
                try {
                    // Same test as in the ']' branch, but worth 100, so for a '[' insertion it
                    // outweighs every other term.
                    if (!beforeQuery.substring(beforeAttributeIndex[1]).contains("[")
                            && !beforeQuery.substring(beforeAttributeIndex[1]).contains("]")
                            && !fromBeforeQuery.substring(0, fromAttributeIndex[0]).contains("[")
                            && !fromBeforeQuery.substring(0, fromAttributeIndex[0]).contains("]")
                            && !(beforeAttribute.split("\\.")[0])
                                    .equals(fromAttribute.split("\\.")[0]))
                        score += 100;
                } catch (Exception e) {}


            } else {

                // 挿入された文字が改行のみの後に出現する
                try {
                    // For any other edit, each of the two placement tests below adds only 5.
                    if (afterQuery.substring(endIndex, endLf + 1).matches("\\s*")
                            || afterQuery.substring(startLf, startIndex)
                                    .matches("(\\[|\\s)*"))
                        score += 5;
                } catch (Exception e) {}

                // 修正部分以降からfrom句までに属性が出現しないとき
                if (!p.matcher(afterQuery.substring(endIndex).split("from|FROM|From")[0]).find())
                    score += 5;
            }
        }

        // Possible totals range from 0 to 35 for ']', from a negative value up to 110 for '[', and
        // from 0 to 10 otherwise.
        return score;
    }

    /**
     * Returns a map from each dotted attribute in the select part to its number of distinct values
     * in the database; the map stays empty when there is no from clause or no config file.
     */
    public HashMap<String, Integer> getCharacteristics(String afterQuery) {

        // from句以降の文字列の取得
        String[] beforeQuery = afterQuery.split("from|FROM|From");
        HashMap<String, Integer> characteristics = new HashMap<String, Integer>();
        // The last from-split piece, cut at where, is taken as the table list.
        if (beforeQuery.length >= 2) {
            // from句に出現するテーブル名、別名の取得
            String table_name =
                    beforeQuery[beforeQuery.length - 1].split("where|WHERE|Where")[0];
            String[] tables = table_name.trim().split(" *, *");
            HashMap<String, String> tables_map = new HashMap<String, String>();

            for (int i = 0; i < tables.length; i++) {
                // Maps each alias to its table. In "emp e, dept" the last token is the key, giving
                // e→emp and dept→dept.
                String[] table = tables[i].split(" +"); // 別名がなければテーブル名で参照
                tables_map.put(table[table.length - 1], table[0]);
            }

            // Connection settings are read from this file, found under the user's home directory,
            // with Functions.has for the keys driver, db, host and user.
            File file = new File(GlobalEnv.USER_HOME + GlobalEnv.OS_FS+GlobalEnv.configFile);

            // コンフィグファイルがあればDBにアクセス
            if (file.exists()) {


                String driver =
                        Functions.has(GlobalEnv.USER_HOME + GlobalEnv.OS_FS+GlobalEnv.configFile, "driver");
                String dbName =
                        Functions.has(GlobalEnv.USER_HOME + GlobalEnv.OS_FS+GlobalEnv.configFile, "db");
                String host =
                        Functions.has(GlobalEnv.USER_HOME + GlobalEnv.OS_FS+GlobalEnv.configFile, "host");
                String user =
                        Functions.has(GlobalEnv.USER_HOME + GlobalEnv.OS_FS+GlobalEnv.configFile, "user");

                Connection conn = null;
                PreparedStatement stmt = null;
                ResultSet resultSet = null;
                String sql = "";
                String[] attribute = new String[2];

                // The URL is built as jdbc:<driver>://<host>/<db> with an empty password. Any
                // SQLException outside the per-attribute query ends the whole scan, and it is
                // printed.
                try {
                    // DBにログイン
                    conn = DriverManager.getConnection("jdbc:" + driver + "://" + host + "/"
                            + dbName, user, "");

                    // 属性の値の種類数の取得
                    Pattern p = Pattern
                            .compile("\\w+\\.(?!.*(html|ssql|css|js|sql|png|jpg|jpeg|gif))\\w+");
                    // Attributes are taken from the text before the first from keyword, and
                    // repeated ones are queried only once.
                    Matcher m = p.matcher(beforeQuery[0]);
                    while (m.find()) {
                        if (characteristics.containsKey(m.group()))
                            continue;

                        // a.id を a , id に分ける
                        attribute[0] = m.group().split("\\.")[0];
                        attribute[1] = m.group().split("\\.")[1];
                        // The prefix is resolved through the alias map. An unknown prefix maps to
                        // null, which quoteIdentifier passes through unchanged.
                        sql = "SELECT DISTINCT " + quoteIdentifier(attribute[1]) + " FROM "
                                + quoteIdentifier(tables_map.get(attribute[0]));

                        try {
                            // A PSQLException for one attribute is swallowed, so the loop moves on
                            // to the next attribute.
                            stmt = conn.prepareStatement(sql);
                            resultSet = stmt.executeQuery();

                            // The row number of the last row equals the count of distinct values.
                            // An empty result stores nothing for that attribute.
                            while (resultSet.next()) {
                                if (resultSet.isLast())
                                    characteristics.put(m.group(), resultSet.getRow());
                            }
                        } catch (PSQLException e) {
                        }
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (resultSet != null)
                            resultSet.close();
                        if (stmt != null)
                            stmt.close();
                        if (conn != null)
                            conn.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
        return characteristics;
    }

    // 単純な識別子（schema.table を含む）はそのまま、それ以外は二重引用符で囲む
    private static String quoteIdentifier(String name) {
        // Plain names such as user_id or public.emp are returned as they are. A name such as my
        // col becomes "my col", and any embedded double quote is doubled.
        if (name == null || name.matches("\\w+(\\.\\w+)*"))
            return name;
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * Fills cpane with candidate tabs and returns the apply and preview buttons, in that order,
     * with no listeners attached here. allPanel is not used.
     */
    public JButton[] autoCorrect(JTabbedPane cpane, String currentQueryData, JPanel allPanel) {

        int left_num = 0;
        int right_num = 0;

        for (int i = 0; i < currentQueryData.length(); i++) { // カッコの数をカウント
            if (currentQueryData.charAt(i) == '[') {
                left_num++;
            } else if (currentQueryData.charAt(i) == ']') {
                right_num++;
            }
        }

        // Only the counts are compared, so "][" counts as balanced and goes to the fill-in branch.
        if (left_num != right_num) { // カッコの数が一致しなかったとき自動修正を行う
            // CorrectEditと通信して修正候補を受け取る
            String correctQuery = SocketClient.correct(currentQueryData);

            HashMap<String, Integer> characteristics = getCharacteristics(currentQueryData);
            // Candidates are separated by "splitmark". The final piece, which holds what follows
            // the last marker, including the reply's terminator, is discarded.
            if (correctQuery.contains("splitmark")) {
                List<String> afterQuery = new ArrayList<String>(Arrays.asList(correctQuery.split("splitmark")));
                afterQuery.remove(afterQuery.size() - 1); // 一番後ろは空白なので削除

                // Correctを終了したクエリに対して{}の対応が取れているか
                for (int i = afterQuery.size() - 1; i >= 0; i--) {
                    // Iterating from the end lets remove(i) drop a candidate without shifting the
                    // ones not yet checked. bracketNum tracks '{}' depth, and arraySquareNum
                    // records the depth at which each open '[' was opened.
                    int bracketNum = 0;
                    int arrayNum = 0;
                    int[] arraySquareNum = new int[Math.max(left_num, right_num)];
                    for (int l = 0; l < afterQuery.get(i).length(); l++) {
                        if (afterQuery.get(i).charAt(l) == '{') {
                            bracketNum++;
                        } else if (afterQuery.get(i).charAt(l) == '}') {
                            bracketNum--;
                        } else if (afterQuery.get(i).charAt(l) == '[') {
                            // The array holds as many entries as the larger bracket count of the
                            // original query, one per '[' that is still open.
                            arraySquareNum[arrayNum] = bracketNum;
                            arrayNum++;
                        } else if (afterQuery.get(i).charAt(l) == ']') {
                            arrayNum--;
                            try {
                                // A ']' must close a '[' opened at the same '{}' depth. In
                                // "{[a.b}]", the '[' is opened at depth 1 but closed at depth 0,
                                // so the candidate is removed.
                                if (arraySquareNum[arrayNum] == bracketNum) {
                                    arraySquareNum[arrayNum] = 0;
                                } else {
                                    afterQuery.remove(i);
                                    break;
                                }
                            } catch (Exception e) {
                                // A ']' with no open '[' makes arrayNum -1; the resulting index
                                // exception removes the candidate.
                                afterQuery.remove(i);
                                break;
                            }
                        }
                    }
                }

                // 候補はタブで表示
                final JTextPane[] jtextList = new JTextPane[afterQuery.size()];
                final JScrollPane[] jscrollList = new JScrollPane[afterQuery.size()];
                final DefaultStyledDocument[] listattributed = new DefaultStyledDocument[afterQuery
                        .size()];
                final MutableAttributeSet[] listAttributes = new SimpleAttributeSet[afterQuery
                        .size()];
                final Integer[][] score = new Integer[afterQuery.size()][2];

                // 文字の色を変える
                for (int i = 0; i < afterQuery.size(); i++) {

                    // 前後空白削除
                    String candidate = afterQuery.get(i).trim();

                    // startIndexは修正部分の先頭
                    // endIndexは修正部分の末尾
                    int[] index = getLineIndex(currentQueryData.trim(), candidate);
                    // The edit is located against the trimmed original, so leading whitespace does
                    // not shift the indexes.
                    int startIndex = index[0];
                    int endIndex = index[1];

                    // 関数getScoreを呼び出し、スコアを計算する
                    // 小テキストエリアを各候補について作成
                    score[i][0] = getScore(candidate, startIndex, endIndex, characteristics);
                    // The second slot keeps the candidate's position, so after sorting, the
                    // matching scroll pane can still be found.
                    score[i][1] = i;
                    jtextList[i] = new JTextPane();
                    jtextList[i].setEditable(false);

                    // jText:候補の色を変え、スクロールを付ける
                    listattributed[i] = new DefaultStyledDocument();
                    jtextList[i].setStyledDocument(listattributed[i]);
                    jscrollList[i] = new JScrollPane(jtextList[i],
                            JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                            JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
                    jscrollList[i].setPreferredSize(new Dimension(550, 1200));

                    String str = "score:" + score[i][0] + "\n";
                    // テキストエリアにスコア情報を付加したクエリをセット
                    jtextList[i].setText(str + candidate);
                    // 文の色を変えるstyleの作成
                    listAttributes[i] = new SimpleAttributeSet();

                    // 背景色をオレンジに設定
                    StyleConstants.setBackground(listAttributes[i], Color.orange);

                    // The highlight is shifted past the score header. With score 15, "score:15\n"
                    // is 9 characters long, so a span starting at 4 is colored from 13.
                    listattributed[i].setCharacterAttributes(startIndex + str.length(),
                            endIndex - startIndex, listAttributes[i], true);
                }

                // 候補のスコア順に配列をソートする
                Comparator<Integer[]> comparator = new Comparator<Integer[]>() {
                    @Override
                    public int compare(Integer[] a, Integer[] b) {
                        return a[0].compareTo(b[0]);
                    }
                };
                // Descending by score. Arrays.sort on objects is stable, so tied candidates keep
                // the server's order.
                Arrays.sort(score, comparator.reversed());

                // 候補をセットする（上位5件まで）
                for (int i = 0; i < jscrollList.length; i++) {
                    // Only the first five sorted entries become tabs, labelled 候補1 to 候補5.
                    if (i <= 4)
                        cpane.add("候補" + (i + 1), jscrollList[score[i][1]]); // cpaneは候補を載せたタブをセット
                }
            }
        } else { // 現在 括弧の数は一致しているため、穴埋めモデルを適用する
            // CorrectEditと通信してRNNを返す
            String holeRNNQuery = SocketClient.rnn(currentQueryData);

             // The fill-in reply is shown unscored and unhighlighted in a read-only pane.
             JTextPane jText = new JTextPane();
             jText.setEditable(false);
             JScrollPane jscroll = new JScrollPane(jText, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
             JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
             jscroll.setPreferredSize(new Dimension(550, 1200));

             cpane.add("候補", jscroll); // cpaneは候補を載せたタブをセット
             jText.setText(holeRNNQuery);
        }

        // 適用ボタンとプレビューボタンの生成
        JButton applyButton = new JButton();
        JButton previewButton = new JButton();
        applyButton.setText("適用");
        previewButton.setText("プレビュー");

        // Index 0 is apply and index 1 is preview.
        JButton[] jButton = new JButton[] {applyButton, previewButton};
        return jButton;
    }

}
