/*
 * Walks one level of an Android view tree by passing each direct child of a ViewGroup to a
 * visitor. Children go either in child-index order or, on Lollipop and later when the caller asks,
 * grouped by ascending Z elevation. It also turns a view's screen position and size into a
 * JSONObject through c_2.a, passing zeros when the view is null. The traverser passes itself to
 * the visitor on each call. Every call to a(View) reads into and overwrites the same location
 * array.
 */
package com.iab.omid.library.audiomob.processor;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import com.iab.omid.library.audiomob.utils.c_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class ViewTreeTraverser implements a_2 {
    /**
     * Holds the on-screen x at index 0 and y at index 1, reused by every a(View) call.
     */
    private final int[] location = new int[2];

    private void visitChildren(ViewGroup viewGroup, JSONObject state, a_3 visitor, boolean flag) {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            // Each child goes to the visitor with this traverser, the caller's state object and
            // the flag unchanged.
            visitor.a(viewGroup.getChildAt(i), this, state, flag);
        }
    }

    // Visits the children grouped by Z value, in ascending Z order.
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void visitChildrenByZ(ViewGroup viewGroup, JSONObject state, a_3 visitor, boolean flag) {
        // Children with the same Z share one list, and each list keeps child-index order, so ties
        // are visited in index order.
        HashMap<Float, ArrayList<View>> viewsByZ = new HashMap<>();
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View childAt = viewGroup.getChildAt(i);
            ArrayList<View> views = viewsByZ.get(childAt.getZ());
            if (views == null) {
                views = new ArrayList<>();
                viewsByZ.put(childAt.getZ(), views);
            }
            views.add(childAt);
        }
        // HashMap keys have no order, so the Z values are copied and sorted ascending. For
        // example, children at Z 4, 0, 4 are visited as the Z 0 child, then both Z 4 children in
        // index order.
        ArrayList<Float> sortedZ = new ArrayList<>(viewsByZ.keySet());
        Collections.sort(sortedZ);
        Iterator<Float> zIterator = sortedZ.iterator();
        while (zIterator.hasNext()) {
            Iterator<View> viewIterator = viewsByZ.get(zIterator.next()).iterator();
            while (viewIterator.hasNext()) {
                visitor.a(viewIterator.next(), this, state, flag);
            }
        }
    }

    @Override
    public JSONObject a(View view) {
        if (view == null) {
            // A null view gives zeros for x, y, width and height instead of throwing.
            return c_2.a(0, 0, 0, 0);
        }
        int width = view.getWidth();
        int height = view.getHeight();
        view.getLocationOnScreen(this.location);
        return c_2.a(this.location[0], this.location[1], width, height);
    }

    @Override
    public void a(View view, JSONObject state, a_3 visitor, boolean sortByZ, boolean flag) {
        // Views that are not ViewGroups have no children, so nothing is visited.
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            // getZ exists only from Lollipop, so older devices, and callers passing false, fall
            // back to index order.
            if (sortByZ && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                visitChildrenByZ(viewGroup, state, visitor, flag);
            } else {
                visitChildren(viewGroup, state, visitor, flag);
            }
        }
    }
}
