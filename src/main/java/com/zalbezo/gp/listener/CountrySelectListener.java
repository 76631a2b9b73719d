/*
 * Picker outcome: either a chosen country, or a cancel with no data.
 */
package com.zalbezo.gp.listener;

public interface CountrySelectListener {
    /**
     * The picked country's dialling code and name.
     */
    void onCountrySelected(String countryNumber, String countryName);

    void onCancel();
}
