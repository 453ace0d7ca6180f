/*
 * Holds one gift's id, a box flag, a count, a name and an image url, all set once by the
 * constructor.
 */
package velrelin.ru.mydating_c53;

public class Gift {
    int id,  num;
    boolean box;
    String name, image_m_url;

    Gift(int _id, boolean _box, int _num, String _name, String _image_m_url) {
        id = _id;
        box = _box;
        num = _num;
        name = _name;
        image_m_url = _image_m_url;
    }
}
