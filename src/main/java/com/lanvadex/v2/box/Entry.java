/*
 * Plain data holder for one item reference: type, id, sequence, etag, hash, name.
 */
package com.lanvadex.v2.box;

public class Entry {
    
    public String type;
    
    public String id;
    
    public String sequenceId;
    
    public String etag;
    
    public String sha1;
    
    public String name;

}
