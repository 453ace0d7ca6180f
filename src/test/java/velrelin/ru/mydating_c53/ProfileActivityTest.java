/*
 * Robolectric tests of the account and questionnaire screens. Each test seeds a user on
 * DatingSite, waits for the screen to fill from the site, checks the loaded values, edits fields
 * and saves. Then the stored record is compared, and the refusals are checked: an empty name, a
 * non-numeric weight and a failing save.
 */
package velrelin.ru.mydating_c53;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.time.LocalDate;

import datingsite.DatingSite;

/** The account (ProfileActivity) and the questionnaire (InfoaddActivity): load, change, save, refusals. */
public class ProfileActivityTest extends AppTestBase {

    @Test
    public void accountLoadsSavesAndRefusesAnEmptyName() throws Exception {
        String session = signUp("Анна", "anna@mail.example", 2, "7.8.1993");
        // The edit gives the account a city other than the signup city, so the spinner's selection
        // proves it was loaded.
        call("/api/dating/edit", session, "name", "Анна", "email", "anna@mail.example", "sex_id", "2",
                "date_birthday", "7.8.1993", "city_name", "Казань");
        useSession(session);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        waitUntil(() -> text(profile, R.id.editText_profile_name).equals("Анна"));
        assertEquals("anna@mail.example", text(profile, R.id.editText_profile_email));
        // sex_id 2 must check the second radio button.
        assertTrue(((RadioButton) profile.findViewById(R.id.radioButton2profile)).isChecked());
        assertEquals("Казань", ((Spinner) profile.findViewById(R.id.spinner_profile_city_name)).getSelectedItem());
        // The birthday is shown as day.month.year, just as it was sent.
        assertEquals("7.8.1993", text(profile, R.id.textView_profile_birthday));

        press(profile, R.string.Add_photo);
        pickFromGallery(profile, new File("src/main/res/mipmap-mdpi/nophoto2.png"));
        // The picked image is shown on the account screen at once.
        assertNotNull(((ImageView) profile.findViewById(R.id.imageView_profile)).getDrawable());

        type(profile, R.id.editText_profile_name, "Анна-Мария");
        ((Spinner) profile.findViewById(R.id.spinner_profile_city_name)).setSelection(1);
        press(profile, R.string.Save);
        waitForToast(profile.getString(R.string.data_save));
        DatingSite.User anna = user("anna@mail.example");
        assertEquals("Анна-Мария", anna.name);
        // Spinner position 1 is expected to be Санкт-Петербург.
        assertEquals("Санкт-Петербург", anna.cityName);
        // The day-first string 7.8.1993 must be stored as 7 August 1993.
        assertEquals(LocalDate.of(1993, 8, 7), anna.birthday);

        // A name of a single space counts as empty and is refused.
        type(profile, R.id.editText_profile_name, " ");
        press(profile, R.string.Save);
        waitForToast(profile.getString(R.string.error) + ": Введите имя");
        assertEquals("Анна-Мария", user("anna@mail.example").name);
        assertTrue(allOverTls());
    }

    @Test
    public void questionnaireLoadsSavesOpensTheListAndRefusesAWrongWeight() {
        String session = signUp("Анна", "anna@mail.example", 2, "7.8.1993");
        // Multi-choice ids are sent as names, each followed by a space; here only lk2 is set.
        call("/my/settings/profile", session, "job", "Врач", "weight_type", "1", "weight", "60", "growth_type", "1",
                "growth", "170", "Education_name", "Высшее", "LanguageKnowledge_ids", "lk2 ");
        useSession(session);
        InfoaddActivity info = Robolectric.buildActivity(InfoaddActivity.class).setup().get();
        waitUntil(() -> text(info, R.id.editText_profile_job).equals("Врач"));
        assertEquals("60", text(info, R.id.editText_profile_weight));
        assertTrue(((RadioButton) info.findViewById(R.id.RadioButton_profile_weight1)).isChecked());
        assertTrue(((CheckBox) info.findViewById(R.id.checkBox_profile_lk2)).isChecked());
        assertEquals("Высшее", ((Spinner) info.findViewById(R.id.spinner_profile_Education)).getSelectedItem());

        type(info, R.id.editText_profile_job, "Учитель");
        ((CheckBox) info.findViewById(R.id.checkBox_profile_mp3)).setChecked(true);
        press(info, R.string.Save);
        started(UsersActivity.class);
        DatingSite.User anna = user("anna@mail.example");
        assertEquals("Учитель", anna.info.get("job"));
        // Checking mp3 adds "mp3 " while the loaded lk2 choice is saved back unchanged.
        assertEquals("mp3 ", anna.info.get("MeetingPurpose_ids"));
        assertEquals("lk2 ", anna.info.get("LanguageKnowledge_ids"));

        type(info, R.id.editText_profile_weight, "шестьдесят");
        press(info, R.string.Save);
        // A non-numeric weight is refused on the device, and the stored weight stays 60.
        waitForToast(info.getString(R.string.error) + ": Вес указывается числом");
        assertEquals("60", user("anna@mail.example").info.get("weight"));

        site.failing.add("/my/settings/profile");
        type(info, R.id.editText_profile_job, "Инженер");
        press(info, R.string.Save);
        // When the site fails, only the error label and a colon are expected in the toast.
        waitForToast(info.getString(R.string.error) + ": ");
        assertEquals("Инженер", text(info, R.id.editText_profile_job));  // the edit is kept
    }
}
