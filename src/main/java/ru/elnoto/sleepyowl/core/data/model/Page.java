/*
 * One page of a listing together with its offset and total count; two pages are equal when items,
 * start and total all match.
 */
package ru.elnoto.sleepyowl.core.data.model;

import java.util.ArrayList;

/** One page of a paged listing. start = offset of first item, total = full count. **/
public final class Page<T> {
    /**
     * The list is stored as given, not copied, so later changes to it by the caller show up in
     * equals, hashCode and toString.
     */
    public final ArrayList<T> items;
    public final int start;
    public final int total;

    public Page(ArrayList<T> items, int start, int total) {
        this.items = items;
        this.start = start;
        this.total = total;
    }


    public boolean equals(Object o) {
        if (this != o) {
            if (o instanceof Page) {
                Page page = (Page) o;
                // ArrayList equality compares elements pairwise in order, so the same items in
                // another order make a different page.
                if (this.items.equals(page.items) && this.start == page.start && this.total == page.total) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }


    public int hashCode() {
        int hashCode = this.items.hashCode() * 31;
        int step = (hashCode + Integer.hashCode(this.start)) * 31;
        return Integer.hashCode(this.total) + step;
    }


    public String toString() {
        StringBuilder sb = new StringBuilder("Page(items=");
        sb.append(this.items);
        sb.append(", start=");
        sb.append(this.start);
        sb.append(", total=");
        sb.append(this.total);
        sb.append(")");
        return sb.toString();
    }
}
