/*
 * Mutable pair of an item, such as a title or a File, and a detail, rendered as "item: detail" for
 * all output channels.
 */
package com.midaza.tools.customization;

public class Message {
    /**
     * Constructor for Message.
     *
     */
    public Message(Object item, Object detail) {
        super();
        this.item = item;
        this.detail = detail;
    }
    
    // The different elements of the message:
    private Object item;
    private Object detail;
    
    // Accessor methods:
    public Object getDetail() {
        return this.detail;
    }

    public Object getItem() {
        return this.item;
    }

    public void setDetail(Object object) {
        this.detail = object;
    }

    public void setItem(Object object) {
        this.item = object;
    }


/*
 * @see Object#toString()
 */
    public String toString() {
       // Both parts must be non-null here, or toString throws a NullPointerException.
       return this.item.toString() + ": " + this.detail.toString(); 
    }
}
