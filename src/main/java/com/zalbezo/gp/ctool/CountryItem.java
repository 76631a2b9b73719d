/*
 * Plain data row; the constructor leaves sortLetter null, and it is filled in afterwards.
 */
package com.zalbezo.gp.ctool;

/**
 * One row of the country picker: the name and dialling code from country_code_list, the name's
 * pinyin, and the letter the list is grouped by (null when the name yields none).
 */
public class CountryItem {
    public String name;
    public String number;
    public String pinyin;
    public String sortLetter;

    public CountryItem(String name, String number, String pinyin) {
        this.name = name;
        this.number = number;
        this.pinyin = pinyin;
    }
}
