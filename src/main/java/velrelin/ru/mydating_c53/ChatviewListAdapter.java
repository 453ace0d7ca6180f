/*
 * Binds a list of Chatview rows to the chat ListView. getView reuses a recycled row when it gets
 * one and otherwise inflates the row layout. It then fills the user name and content text, and
 * either loads the item's image_m_url through Picasso or resets the image. Positions serve as item
 * ids and index straight into the list the activity owns.
 */
package velrelin.ru.mydating_c53;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ChatviewListAdapter extends BaseAdapter {

    Context ctx;
    LayoutInflater lInflater;
    ArrayList<Chatview> objects;
    private Context context;


    ChatviewListAdapter(Context context, ArrayList<Chatview> Chatviews) {
        ctx = context;
        // Keeps the caller's list itself rather than a copy, so a refilled list shows on the next
        // redraw.
        objects = Chatviews;

        this.context = context;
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
        // Ids equal positions, so they change whenever the list is rebuilt.
        return position;
    }

    // пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // используем созданные, но не используемые view
        View view = convertView;
        if (view == null) {
            view = lInflater.inflate(R.layout.activity_chatview_row, parent, false);
        }

        Chatview p = getChatview(position);

        // заполняем View в пункте списка данными из элемента списка
        TextView textView_chatview_user_name = (TextView) view.findViewById(R.id.textView_chatview_user_name);
        textView_chatview_user_name.setText(p.user_name);

        TextView textView_chatview_content = (TextView) view.findViewById(R.id.textView_chatview_content);
        textView_chatview_content.setText(p.content);


        ImageView imageView_chatview_image = (ImageView) view.findViewById(R.id.imageView_chatview_image);
        // image_m_url must be non-null; an empty string means the row shows no image. The 100 by
        // 100 size is in pixels, not dp.
        if(!p.image_m_url.equals("")) {
            LinearLayout.LayoutParams params_usersview = new LinearLayout.LayoutParams(100, 100);
            imageView_chatview_image.setLayoutParams(params_usersview);
            Picasso.with(context).load(p.image_m_url).error(R.mipmap.nophoto2).into(imageView_chatview_image);
        } else {
            // A recycled row drops the image and size of the message it showed before.
            Picasso.with(context).cancelRequest(imageView_chatview_image);
            imageView_chatview_image.setImageDrawable(null);
            imageView_chatview_image.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        return view;
    }

    // сообщение по позиции
    Chatview getChatview(int position) {
        return ((Chatview) getItem(position));
    }

    // всегда возвращает пустой список
    ArrayList<Chatview> getBox() {
        ArrayList<Chatview> box = new ArrayList<Chatview>();
        for (Chatview p : objects) {
        }
        return box;
    }
}
