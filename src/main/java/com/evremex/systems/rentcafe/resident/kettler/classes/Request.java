package com.evremex.systems.rentcafe.resident.kettler.classes;

import java.io.Serializable;

/**
 * A resident's service request, passed to BlankActivity.showWoRating. Its details are not read in
 * this project, so it carries none.
 */
public class Request implements Serializable {
    private static final long serialVersionUID = 1L;
}
