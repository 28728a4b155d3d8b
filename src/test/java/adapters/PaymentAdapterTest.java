/*
 * Checks PaymentAdapter with a name comparator. Two loads are given, the second repeating both
 * payments as new objects and adding a third. The test then asserts the row count and the texts
 * bound into a real view holder.
 */
package adapters;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.pelbeza.R;
import com.pelbeza.model.PaymentStatus;
import com.pelbeza.model.dto.PaymentListDto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Comparator;

/**
 * The payments list: sorted by the given comparator, one row per payment however often it is
 * reloaded, each bound into the real payment card.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentAdapterTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Each call makes a fresh object, so the reload hands over different instances carrying the
     * same payment ids.
     */
    private static PaymentListDto payment(long id, String name) {
        PaymentListDto payment = new PaymentListDto();
        payment.setPaymentId(id);
        payment.setInmateName(name);
        payment.setStatus(PaymentStatus.UNPAID);
        payment.setAmountDue(5000.0);
        return payment;
    }

    @Test
    public void keepsPaymentsSortedWithoutDuplicatesAndBindsTheCard() {
        PaymentAdapter adapter = new PaymentAdapter(context, Comparator.comparing(PaymentListDto::getInmateName), false, false, false);
        adapter.setPayments(Arrays.asList(payment(2, "Ravi"), payment(1, "Anil")));
        // A reload brings new objects for the same payments, plus one more.
        adapter.setPayments(Arrays.asList(payment(2, "Ravi"), payment(1, "Anil"), payment(3, "Meena")));
        // Three rather than five: the repeated payments 1 and 2 are not added a second time.
        assertEquals(3, adapter.getItemCount());

        PaymentViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(context), 0);
        // By name order, Anil < Meena < Ravi, so row 0 is Anil. The amount 5000.0 is expected as
        // the text "5000.0".
        adapter.onBindViewHolder(holder, 0);
        assertEquals("Anil", ((TextView) holder.itemView.findViewById(R.id.payments_card_inmate_nameText)).getText().toString());
        assertEquals("5000.0", ((TextView) holder.itemView.findViewById(R.id.payments_amount)).getText().toString());
        // Row 1 being Meena shows that the added payment was sorted into the middle rather than
        // appended after Ravi.
        adapter.onBindViewHolder(holder, 1);
        assertEquals("Meena", holder.nameText.getText().toString());
    }
}
