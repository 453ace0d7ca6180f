/*
 * Backs the photo edit ListView: each row shows a photo's image, loaded with Picasso, and a
 * checkbox bound to that photo's box flag. The list passed in is stored, not copied, so the
 * activity's photosedit list and this adapter share the same Photoedit objects. getBox returns
 * those with box set, and delete_photo reads them.
 */
package velrelin.ru.mydating_c53;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class PhotoseditListAdapter extends BaseAdapter {
    Context ctx;
    LayoutInflater lInflater;
    ArrayList<Photoedit> objects;
    private Context context;

    PhotoseditListAdapter(Context context, ArrayList<Photoedit> photos) {
        ctx = context;
        objects = photos;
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
        // The position serves as the row id.
        return position;
    }

    // пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Photoedit p = getPhotoedit(position);

        // A new row is inflated on every call and convertView is not reused, so no old listener or
        // tag carries over.
        View view = lInflater.inflate(R.layout.activity_photosedit_row, parent, false);

        CheckBox checkBox_photosedit_row = (CheckBox) view.findViewById(R.id.checkBox_photosedit_row);
        checkBox_photosedit_row.setOnCheckedChangeListener(myCheckChangList);
        // The tag is set before setChecked because setChecked can fire the listener, which reads
        // the tag to find the photo; that write only repeats p.box.
        checkBox_photosedit_row.setTag(position);
        checkBox_photosedit_row.setChecked(p.box);

        ImageView imageView_photosedit_row_image_url = (ImageView) view.findViewById(R.id.imageView_photosedit_image_s);

        // A row with an empty URL keeps the image set in the layout; while loading and on failure,
        // Picasso shows nophoto2.
        if (!p.image_m_url.equals("")) {
            Picasso.with(context)
                    .load(p.image_m_url)
                    .placeholder(R.mipmap.nophoto2)
                    .error(R.mipmap.nophoto2)
                    .into(imageView_photosedit_row_image_url);
        }
        return view;
    }


    // фото по позиции
    Photoedit getPhotoedit(int position) {
        return ((Photoedit) getItem(position));
    }

    // отмеченные фото
    ArrayList<Photoedit> getBox() {
        // Builds a new list on each call; its entries are the same Photoedit objects the adapter
        // holds.
        ArrayList<Photoedit> box = new ArrayList<Photoedit>();
        for (Photoedit p : objects) {
            // если отмечено
            if (p.box)
                box.add(p);
        }
        return box;
    }

    // обработчик для чекбоксов
    CompoundButton.OnCheckedChangeListener myCheckChangList = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {
            // Stores the state in the Photoedit at the tagged position, so checks survive rows
            // being redrawn and getBox sees them.
            getPhotoedit((Integer) buttonView.getTag()).box = isChecked;
            Log.d("Checked",""+buttonView.getTag()+isChecked);
        }
    };
}
