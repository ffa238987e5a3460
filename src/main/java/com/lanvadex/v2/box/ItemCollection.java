/*
 * Paged list of entries with a total count, an offset and a page limit.
 */
package com.lanvadex.v2.box;

import java.util.List;

public class ItemCollection {
    
    public int totalCount;

    public int offset;

    public int limit;

    public List<Entry> entries;
    
}
