/* Stand-in for the maker's custom view framework class com.adventnet.customview.ViewData: what a CustomViewManager answers, holding the table model of the rows. */
package com.adventnet.customview;

public class ViewData {
    private final Object model;

    public ViewData(Object model) {
        this.model = model;
    }

    public Object getModel() {
        return model;
    }
}
