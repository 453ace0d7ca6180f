/*
 * Holds one interest's id, number, name and box flag; the constructor takes the number before the
 * id.
 */
package velrelin.ru.mydating_c53;

public class Interests {
    int id, num;
    boolean box;
    String name;

    Interests(int _num, int _id, String _name, boolean _box) {
        id = _id;
        num = _num;
        box = _box;
        name = _name;
    }
}
