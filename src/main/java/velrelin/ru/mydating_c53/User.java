/*
 * Plain data holder for one listed person: the constructor copies each of its thirteen arguments
 * into the field of the same name, and UsersListAdapter reads title, city_name, posts, premium,
 * lenta and both image URLs from it when filling a row.
 */
package velrelin.ru.mydating_c53;

public class User {
    /**
     * premium and lenta are used as flags: the adapter compares each to 1 to choose the VIP label
     * and the larger image.
     */
    int id, num, premium, premium_hidden, lenta;
    boolean box;
    String title, image_s_url, image_m_url, posts, city_name, greeting, greetinglenta;

    User(String _title, boolean _box, int _id, int _num, String _image_s_url, String _image_m_url, String _posts,
         String _city_name, int _premium, int _premium_hidden, int _lenta, String _greeting, String _greetinglenta) {
        title = _title;
        box = _box;
        id = _id;
        num = _num;
        image_s_url = _image_s_url;
        image_m_url = _image_m_url;
        posts = _posts;
        city_name = _city_name;
        premium = _premium;
        premium_hidden = _premium_hidden;
        lenta = _lenta;
        greeting = _greeting;
        greetinglenta = _greetinglenta;
    }
}
