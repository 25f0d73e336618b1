/*
 * Contract for any source that can supply a string identifier on request.
 */
package unnamed;

interface IdProvider {
	
    public String getId();
    
}
