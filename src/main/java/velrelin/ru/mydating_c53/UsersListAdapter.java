/*
 * Turns a list of User objects into ListView rows. getCount and getItem read straight from the
 * list given to the constructor, and getItemId is just the row position. getView reuses the
 * recycled row when one is passed in, fills its four text views, and sets one photo, either a
 * local image or one loaded through Picasso.
 */
package velrelin.ru.mydating_c53;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Binds User entries to activity_users_row rows. It keeps the list passed in, so the caller
 * refills that list and calls notifyDataSetChanged.
 */
public class UsersListAdapter extends BaseAdapter {
    Context ctx;
    LayoutInflater lInflater;
    ArrayList<User> objects;

    UsersListAdapter(Context context, ArrayList<User> users) {
        ctx = context;
        objects = users;
        // The inflater is fetched once here and reused for every new row that getView creates.
        lInflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    // кол-во элементов
    @Override
    public int getCount() {
        return objects.size();
    }

    // элемент по позиции
    @Override
    public Object getItem(int position) {
        return objects.get(position);
    }

    // id по позиции
    @Override
    public long getItemId(int position) {
        // The id is the position, so ids are not stable when the list changes.
        return position;
    }

    // пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A row is inflated only when the ListView has none to recycle; attachToRoot false returns
        // it unattached so the ListView can add it itself.
        if (view == null) {
            view = lInflater.inflate(R.layout.activity_users_row, parent, false);
        }

        User p = (User) getItem(position);

        ((TextView) view.findViewById(R.id.textView_users_row_title)).setText(p.title);
        ((TextView) view.findViewById(R.id.textView_users_row_city)).setText(p.city_name);
        ((TextView) view.findViewById(R.id.textView_users_row_posts)).setText(p.posts);
        ((TextView) view.findViewById(R.id.textView_users_row_vip)).setText(p.premium == 1 ? "VIP" : "");

        // the photo feed shows the bigger photo
        String image_url = p.lenta == 1 ? p.image_m_url : p.image_s_url;
        ImageView imageView = (ImageView) view.findViewById(R.id.imageView_users_row_image);
        // A null or empty URL sets nophoto2 at once; otherwise Picasso shows nophoto2 while
        // loading and on error, so a recycled row does not keep the previous user's photo.
        if (image_url == null || image_url.equals("")) {
            imageView.setImageResource(R.mipmap.nophoto2);
        } else {
            Picasso.with(ctx).load(image_url).placeholder(R.mipmap.nophoto2).error(R.mipmap.nophoto2).into(imageView);
        }
        return view;
    }
}
