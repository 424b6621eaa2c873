package com.esri.gw.data;

// Stand-in for the gateway program's marketplace listing: the listed item and its id.
public class GWListingResource {

    private Item item;

    public Item getItem() {
        return item;
    }

    public static class Item {

        private String id;

        public String getId() {
            return id;
        }
    }
}
