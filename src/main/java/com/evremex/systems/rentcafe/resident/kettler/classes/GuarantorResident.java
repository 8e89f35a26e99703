package com.evremex.systems.rentcafe.resident.kettler.classes;

import java.io.Serializable;

/**
 * A guarantor resident that a caller may hand to BlankActivity as "bundle_key_selected_resident".
 * No screen of this project reads its details, so it carries none.
 */
public class GuarantorResident implements Serializable {
    private static final long serialVersionUID = 1L;
}
