package com.ixtatia.mmp.cn.lightapp.v2.custom;

import android.content.Context;

import com.ixtatia.mmp.cn.lightapp.v2.R;

/**
 * The static page shown when a page can't be loaded or the network is lost.
 */
public class CustomPage {
    private final Context context;

    public CustomPage(final Context context) {
        this.context = context;
    }

    /**
     * @param detail the error detail, such as ":host, path, description", or ""
     * @return the HTML of the page
     */
    public String getCustomPageContent(final String detail) {
        return "<html><body><p>" + context.getString(R.string.page_not_loaded) + detail + "</p></body></html>";
    }
}
