package org.quatetix.views;

/**
 * One button of a {@link SatelliteMenu}: the id reported on a tap and the image it shows.
 */
public class SatelliteMenuItem {

    private int id;

    private int imgResourceId;

    public SatelliteMenuItem(int id, int imgResourceId) {
        this.id = id;
        this.imgResourceId = imgResourceId;
    }

    public int getId() {
        return id;
    }

    public int getImgResourceId() {
        return imgResourceId;
    }
}
