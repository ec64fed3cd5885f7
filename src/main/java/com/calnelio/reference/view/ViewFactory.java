/*
 * Layout inflater factory that replaces TextView and Button tags with views built by
 * FontsCollection from the same context and attributes. Returning null for any other tag lets
 * LayoutInflater create that view in its default way. Tags are compared exactly, so fully
 * qualified names such as android.widget.TextView are not replaced.
 */
package com.calnelio.reference.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.calnelio.reference.fonts.FontsCollection;

public class ViewFactory implements LayoutInflater.Factory {
    @Override
    public View onCreateView(final String name, final Context context, final AttributeSet attrs) {
        if (name.equals("TextView")) return FontsCollection.loadTextView(context, attrs);
        else if (name.equals("Button")) return FontsCollection.loadButtonView(context, attrs);
        else return null;
    }
}
