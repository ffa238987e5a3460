package com.lanvadex.v2.box;

/**
 * Timestamps stay as raw strings, with no date parsing here. A missing size reads as 0 because the
 * field is a primitive long.
 */
public class Folder {
    
    public String type;
    
    public String id;

    public String sequenceId;

    public String etag;

    public String name;

    public String description;

    public long size;

    public String createdAt;

    public User createdBy;
    
    public String modifiedAt;

    public User modifiedBy;
    
    public String purgedAt;
    
    public String contentCreatedAt;
    
    public String contentModifiedBy;

    public String itemStatus;
    
    public User ownedBy;
    
    public String folder;
    
    public String folderUploadEmail;
    
    public Entry parent;
    
    public String trashedAt;
    
    public ItemCollection pathCollection;
    
    public ItemCollection itemCollection;
    
}
