/*
 * Tests how AutoCorrect finds the changed range, scores corrected queries on fixed query pairs,
 * and counts value kinds per attribute from a database named in the home config file. The
 * characteristics test needs a local PostgreSQL server, and it deletes and then rewrites the
 * user's real ~/.ssqlconfig, leaving the new one in place.
 */
package torsanex.AutoCorrect;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AutoCorrectTest {

    // 修正前後のクエリから修正候補のスコアを計算
    private int score(String before, String after, Map<String, Integer> characteristics) {
        // The range from getLineIndex is passed along with the corrected query, and the counts are
        // copied into a HashMap before scoring.
        int[] index = AutoCorrect.getLineIndex(before, after);
        return new AutoCorrect().getScore(after, index[0], index[1], new HashMap<>(characteristics));
    }

    @Test
    void lineIndex() {
        // The expected ranges cover inserting a bracket, deleting a space before a line break,
        // inserting a comma and appending a bracket at the end.
        assertArrayEquals(new int[] {4, 6}, AutoCorrect.getLineIndex("[a.x, a.y!", "[a.x], a.y!"));
        assertArrayEquals(new int[] {2, 3}, AutoCorrect.getLineIndex("a.x \nb", "a.x\nb"));
        assertArrayEquals(new int[] {4, 5}, AutoCorrect.getLineIndex("[a.x a.y]", "[a.x, a.y]"));
        assertArrayEquals(new int[] {4, 5}, AutoCorrect.getLineIndex("[a.x", "[a.x]"));
        // 末尾の文字を削除した候補
        assertArrayEquals(new int[] {4, 5}, AutoCorrect.getLineIndex("[a.x]]", "[a.x]"));
    }

    @Test
    void scoreOfInsertedRightBracket() {
        // The '[' before e.name is never closed, so each candidate closes it after one of the
        // three attributes.
        String q = "GENERATE HTML [e.name, e.salary, d.dname! FROM employee e, department d";
        Map<String, Integer> none = Map.of();
        // 後ろの属性が同じテーブル
        assertEquals(0, score(q, q.replace("e.name,", "e.name],"), none));
        // 前後の属性のテーブルが異なり、間に括弧がない
        assertEquals(5, score(q, q.replace("e.salary,", "e.salary],"), none));
        // from句までに属性がない
        assertEquals(20, score(q, q.replace("d.dname!", "d.dname]!"), none));
        // ]の後は改行のみ
        String lf = q.replace("e.salary, ", "e.salary,\n");
        // This is the same e.salary insertion as the score-5 case, with the following space made a
        // newline, and it scores 15.
        assertEquals(15, score(lf, lf.replace("e.salary,", "e.salary],"), none));
        // 前後の属性の間に[がある
        String nested = q.replace("d.dname!", "[d.dname]!");
        // Bracketing d.dname puts a '[' between e.salary and d.dname, which takes that same
        // insertion from 5 to 0.
        assertEquals(0, score(nested, nested.replace("e.salary,", "e.salary],"), none));
    }

    @Test
    void scoreOfInsertedLeftBracket() {
        String q = "GENERATE HTML e.name, e.salary, d.dname]! FROM employee e, department d";
        // e.name has 30 value kinds, over the limit of 20, and e.salary has 5.
        Map<String, Integer> many = Map.of("e.name", 30, "e.salary", 5);
        // 同じ階層に値の種類が20より多い属性がある
        assertEquals(-1, score(q, q.replace("e.salary", "[e.salary"), many));
        // さらに前後の属性のテーブルが異なる
        assertEquals(99, score(q, q.replace("d.dname", "[d.dname"), many));
        // [が改行のみの後
        String lf = q.replace("e.salary, ", "e.salary,\n").replace("]! ", "]!\n");
        // With newlines after "e.salary," and after "]!", and no counts at all, the d.dname
        // insertion scores 110 instead of 99.
        assertEquals(110, score(lf, lf.replace("d.dname", "[d.dname"), Map.of()));
    }

    @Test
    void scoreOfOtherInsertion() {
        String q = "GENERATE HTML [e.name e.salary]!\n FROM employee e";
        // A comma inserted between attributes inside the brackets scores 0; one placed after "]!"
        // before the newline scores 10.
        assertEquals(0, score(q, q.replace("e.name", "e.name,"), Map.of()));
        assertEquals(10, score(q, q.replace("]!", "]!,"), Map.of()));
    }

    @Test
    void characteristics() throws Exception {
        String query = "GENERATE HTML [e.name, e.salary, d.dname, e.nothing]! FROM employee e, department d WHERE e.dept = d.id";
        Path config = Path.of(System.getProperty("user.home"), ".ssqlconfig");
        Files.deleteIfExists(config);
        // 設定ファイルがなければ空
        assertTrue(new AutoCorrect().getCharacteristics(query).isEmpty());

        try (Connection conn = DriverManager.getConnection(
                "jdbc:postgresql://127.0.0.1:5432/autocorrect_test", "postgres", "");
                Statement st = conn.createStatement()) {
            st.execute("DROP TABLE IF EXISTS employee, department");
            st.execute("CREATE TABLE department (id int, dname text)");
            st.execute("CREATE TABLE employee (name text, salary int, dept int)");
            st.execute("INSERT INTO department VALUES (1, 'dev'), (2, 'ops')");
            // Rows 1 to 25 give 25 distinct names, salaries i % 3 of 0, 1 or 2 (3 kinds), and
            // depts 1 or 2; the two departments give 2 dnames, which matches the expected map.
            st.execute("INSERT INTO employee SELECT 'n' || i, i % 3, 1 + i % 2 FROM generate_series(1, 25) i");
        }
        Files.createDirectories(config.getParent());
        Files.writeString(config,
                "driver=postgresql\ndb=autocorrect_test\nhost=127.0.0.1:5432\nuser=postgres\n");
        // 存在しない列は含まれない
        assertEquals(Map.of("e.name", 25, "e.salary", 3, "d.dname", 2),
                new AutoCorrect().getCharacteristics(query));
        // 別名のないテーブル
        assertEquals(Map.of("department.dname", 2),
                new AutoCorrect().getCharacteristics("GENERATE HTML [department.dname]! FROM department"));
    }

}
