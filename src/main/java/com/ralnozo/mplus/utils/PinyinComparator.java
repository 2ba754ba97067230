/*
 * Sorts city entries by their first-letter field and special-cases "#", because plain string order
 * would put it before "A".
 */
package com.ralnozo.mplus.utils;

import com.ralnozo.mplus.bean.Citys;

import java.util.Comparator;

/**
 * Orders cities by first letter, with "#" after all letters.
 */
public class PinyinComparator implements Comparator<Citys.CitiesBean> {

    @Override
    public int compare(Citys.CitiesBean o1, Citys.CitiesBean o2) {
        boolean other1 = "#".equals(o1.getFirstLetter());
        boolean other2 = "#".equals(o2.getFirstLetter());
        if (other1 != other2) {
            return other1 ? 1 : -1;
        }
        return o1.getFirstLetter().compareTo(o2.getFirstLetter());
    }
}
