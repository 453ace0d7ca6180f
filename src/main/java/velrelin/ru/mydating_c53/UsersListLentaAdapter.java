package velrelin.ru.mydating_c53;

import android.content.Context;

import java.util.ArrayList;

/**
 * Photo-feed list adapter; the feed rows are shown by UsersListAdapter itself (User.lenta == 1).
 */
public class UsersListLentaAdapter extends UsersListAdapter {
    UsersListLentaAdapter(Context context, ArrayList<User> users) {
        super(context, users);
    }
}
