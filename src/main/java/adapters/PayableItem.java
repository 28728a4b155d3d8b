/*
 * Holds an item's id, name, amount and optional payable amount as strings. Equality and hash come
 * from id alone, while natural order comes from name, so a sorted collection orders these items by
 * name while a hash set deduplicates them by id. toJson writes the four fields under snake_case
 * keys.
 */
package adapters;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Simple custom pojo for payable item
 */

public class PayableItem implements Comparable, Serializable {
    private String id;
    private String name;
    private String amount;
    private String amountPayable;

    /**
     * With this constructor amountPayable stays null until setAmountPayable is called.
     */
    public PayableItem(String id, String name, String amount) {
        this.id = id;
        this.name = name;
        this.amount = amount;
    }

    public PayableItem(String id, String name,String amount, String amountPayable){
        this.id = id;
        this.name = name;
        this.amount = amount;
        this.amountPayable = amountPayable;
    }

    /**
     * Two items are equal exactly when their ids match, whatever their names or amounts; id must
     * be non-null here and in hashCode.
     */
    @Override
    public boolean equals(Object obj) {
        if(obj == this) return true;
        if(!(obj instanceof PayableItem)) return false;
        return ((PayableItem) obj).id.equals(id);
    }

    public int compareByName(PayableItem other) {
        return this.name.compareTo(other.name);
    }

    /**
     * org.json's put drops the key for a null value, so with the three-argument constructor
     * amount_payable is absent. A JSONException is only printed, and the object built so far is
     * returned.
     */
    public JSONObject toJson(){
        JSONObject payableItem = new JSONObject();
        try {
            payableItem.put("name", name);
            payableItem.put("id", id);
            payableItem.put("amount", amount);
            payableItem.put("amount_payable", amountPayable);
        }catch (JSONException je){
            je.printStackTrace();
        }
        return payableItem;
    }

    /**
     * Raw Comparable, so a non-PayableItem argument fails with ClassCastException; items with the
     * same name compare as 0 even when their ids differ.
     */
    @Override
    public int compareTo(Object o) {
        return compareByName((PayableItem) o);
    }

    public String getAmountPayable() {
        return amountPayable;
    }

    public String getAmount() {
        return amount;
    }

    @Override
    public int hashCode() {
        return this.id.hashCode();
    }

    public String getId(){
        return this.id;
    }

    public String getName(){
        return this.name;
    }

    public void setAmountPayable(String amountPayable) {
        this.amountPayable = amountPayable;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }
}
