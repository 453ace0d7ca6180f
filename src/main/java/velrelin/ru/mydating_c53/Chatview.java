/*
 * Holds one list row as NoticesActivity fills it: an id, its list position, a name, text and an
 * image URL.
 */
package velrelin.ru.mydating_c53;

public class Chatview {
    int id, num;
    String user_name, content, image_m_url;

    Chatview(int _id, int _num, String _user_name, String _content, String _image_m_url) {
        id = _id;
        num = _num;
        user_name = _user_name;
        content = _content;
        image_m_url = _image_m_url;
    }
}
