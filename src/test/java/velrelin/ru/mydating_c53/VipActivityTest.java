/*
 * Tests VipActivity's plan choice and purchase. Picking a plan changes the shown price, and
 * pressing Buy with none picked asks for one. A purchase only goes through for a SKU a test has
 * marked with IabHelper.markPaid. On success the user becomes VIP for 30 days and is listed before
 * newer users.
 */
package velrelin.ru.mydating_c53;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.RadioButton;

import com.example.android.trivialdrivesample.util.IabHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Raising one's position: the plan choice and the purchase through the billing stand-in. */
public class VipActivityTest extends AppTestBase {

    @Test
    public void planChoiceSetsThePriceAndNoChoiceAsksForOne() {
        VipActivity vip = Robolectric.buildActivity(VipActivity.class).setup().get();
        // Buy with no radio button checked stops at a toast.
        press(vip, R.string.Buy);
        assertEquals(vip.getString(R.string.Set_kollichestvo), ShadowToast.getTextOfLatestToast());

        vip.findViewById(R.id.radioButton_vip90).performClick();
        assertEquals(vip.getString(R.string.text_price_650), text(vip, R.id.textView_vip_text_price));
        vip.findViewById(R.id.radioButton_vip365).performClick();
        assertEquals(vip.getString(R.string.text_price_1600), text(vip, R.id.textView_vip_text_price));
    }

    @Test
    public void unpaidPurchaseIsRefusedAndAPaidOneMakesTheUserVipFirstInLists() {
        String session = signUp("Иван", "ivan@mail.example", 1, "3.4.1990");
        signUp("Пётр", "petr@mail.example", 1, "3.4.1991");
        useSession(session);
        VipActivity vip = Robolectric.buildActivity(VipActivity.class).setup().get();
        ((RadioButton) vip.findViewById(R.id.radioButton_vip30)).setChecked(true);
        press(vip, R.string.Buy);
        // The billing helper answers a SKU that was not marked as not paid, which reaches the user
        // as an Error purchasing toast and leaves vipUntil null.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error purchasing"));
        assertNull(user("ivan@mail.example").vipUntil);

        // vip30 is the SKU bought by the 30-day plan checked above.
        IabHelper.markPaid("vip30");
        press(vip, R.string.Buy);
        waitForToast(vip.getString(R.string.Your_anket_vip));
        // The 30-day plan sets vipUntil to today plus 30 days.
        assertEquals(java.time.LocalDate.now().plusDays(30), user("ivan@mail.example").vipUntil);
        // the payment was used up: the next purchase is unpaid again
        press(vip, R.string.Buy);
        // Consuming the purchase removed vip30 from the paid set, so this Buy fails like the first
        // one.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error purchasing"));

        // the newest user would come first, but the VIP one leads
        String xml = call("/api/dating/users", signUp("Ольга", "olga@mail.example", 2, "1.1.1993"));
        // Пётр signed up after Иван, yet Иван's name comes first in Ольга's list, and a premium
        // flag of 1 marks him.
        assertTrue(xml, xml.indexOf("<name>Иван</name>") < xml.indexOf("<name>Пётр</name>"));
        assertTrue(xml.contains("<premium>1</premium>"));
    }
}
