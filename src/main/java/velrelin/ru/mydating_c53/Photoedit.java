/*
 * Holds a photo's id, position, image URL and box flag; its constructor takes num before id.
 */
package velrelin.ru.mydating_c53;

public class Photoedit {
    int id, num;
    boolean box;
    String image_m_url;

    Photoedit(int _num, int _id, String _image_m_url, boolean _box) {
        num = _num;
        id = _id;
        image_m_url = _image_m_url;
        box = _box;
    }
}
