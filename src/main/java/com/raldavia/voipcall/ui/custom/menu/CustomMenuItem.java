package com.raldavia.voipcall.ui.custom.menu;

/**
 * One entry of a CustomMenu: the id its listener matches on and the caption it shows.
 */
public class CustomMenuItem {

    private String mId;
    private String mCaption;

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getCaption() {
        return mCaption;
    }

    public void setCaption(String caption) {
        mCaption = caption;
    }
}
