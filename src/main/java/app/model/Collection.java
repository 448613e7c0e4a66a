package app.model;

/**
 * Name, label and an x/y offset; both offsets start at 0 until set.
 */
public final class Collection implements Item
{
	// Instance Members START
	private String 							name;
    private String 							label;
	private int 							offsetX = 0;
	private int 							offsetY = 0;	
	private String 							id;
	private int 							artworkCount = 0;
	private int 							followerCount = 0;
	// Instance Members END
	
	/**
	 * This method is used to set the horizontal offset of the collection
	 *
	 * @param x <code>int</code>
	 */
	public void setOffsetX(int x) {
		this.offsetX = x;
	}

	/**
	 * This method is used to set the vertical offset of the collection
	 *
	 * @param y <code>int</code>
	 */	
	public void setOffsetY(int y) {
		this.offsetY = y;
	}	
	
	/**
	 * This method returns the name of the collection
	 *
	 * @return <code>String</code>
	 */	
	public String getName(){
		return this.name;
	}	
	
	/**
	 * This method is used to set the name of the collection
	 *
	 * @param name 		<code>String</code>
	 */
	public void setName(String name) {
		this.name = name;
	}	
	
	/**
	 * This method is used to set the label of the collection
	 *
	 * @param label <code>String</code>
	 */
	public void setLabel(String label){
		this.label = label;
	}	
	
	/**
	 * This method is used to get the label of the collection
	 *
	 * @return label String
	 */
	public String getLabel(){
		return this.label;
	}		
	
	
	public String getId() {
		return this.id;
	}

	public void setCollectionId(String id) {
		this.id = id;
	}

	public void setArtworkCount(int artworkCount) {
		this.artworkCount = artworkCount;
	}

	public void setFollowerCount(int followerCount) {
		this.followerCount = followerCount;
	}

	@Override
	public Collection copy() {
		// Shallow copy via Object.clone(); the offsets are copied and the Strings are shared with
		// the original.
		Collection myCopy = null;
		try {
			myCopy = (Collection)super.clone();
		} catch (CloneNotSupportedException e) {
		    System.out.println("Cannot clone this object");
		}
		return myCopy;
	}

	/**
	 * Delegates to copy(), which calls Object.clone() directly, so there is no recursion.
	 */
	@Override
	public Object clone() {
		return copy();
	}	
	
}
