/*
 * Holds an event's optional revenue, currency and JSON data. The revenue setters validate first: a
 * negative amount, or a null or empty currency, is logged and the call returns without changing
 * any field. A Bundle is turned into JSON by passing each value through
 * InstallationCallback.toPlainValue.
 */
package com.lorredex.push;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class ChabokEvent {
    protected JSONObject data;
    protected Double revenue;
    protected String currency;

    public ChabokEvent(double revenue){
        setRevenue(revenue);
    }
    public ChabokEvent(double revenue, String currency){
        setRevenue(revenue, currency);
    }

    public void setRevenue(double revenue){
        if (!checkRevenue(revenue))
            return;
        this.revenue = revenue;
    }
    /**
     * Both checks must pass before either field is written, so revenue and currency change
     * together or not at all; for example setRevenue(5.0, "") leaves both as they were.
     */
    public void setRevenue(double revenue, String currency){
        if (!checkRevenue(revenue))
            return;
        if (!checkCurrency(currency))
            return;
        this.revenue = revenue;
        this.currency = currency;
    }

    public void setData(JSONObject data){
        this.data = data;
    }

    /**
     * A null Bundle leaves the existing data untouched; otherwise data is replaced by a new object
     * built from the Bundle.
     */
    public void setData(Bundle data){
        if (data == null)
            return;

        JSONObject json=new JSONObject();
        for (String key: data.keySet())
            try{
                // A key whose value fails to convert is logged and skipped, and the remaining keys
                // are still added.
                json.put(key, InstallationCallback.toPlainValue(data.get(key)));
            }catch (JSONException e){
                e.printStackTrace();
            }

        this.data = json;
    }

    /**
     * The primitive setters box a non-null value, so the null branch only applies to a caller
     * passing null; zero passes and only values below 0.0 are rejected.
     */
    private boolean checkRevenue(Double amount){
        if (amount == null){
            Logger.error(Logger.logTag, "Amount is null");
            return false;
        }
        if(amount < 0.0){
            Logger.error(Logger.logTag, "Invalid amount "+amount);
            return false;
        }
        return true;
    }

    private boolean checkCurrency(String currency){
        if (currency == null){
            Logger.error(Logger.logTag, "Currency must be set with revenue");
            return false;
        }
        if (currency.equals("")){
            Logger.error(Logger.logTag, "Currency is empty");
            return false;
        }
        return true;
    }
}
