/*
 * Base entry holding only a creation date, which stays null until setCreationDate is called.
 */
package se.jalrelin.security.store;

import java.util.Date;

class KeyStoreEntry {

    protected Date myCreated;
    
    public Date getCreationDate() {
        return myCreated;
    }
    
    public void setCreationDate(Date creationDate) {
        myCreated = creationDate;
    }
}
