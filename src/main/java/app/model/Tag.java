package app.model;

public final class Tag implements Item
{
	// Instance Members START
	private String 							name;
	private String 							value;
	/**
	 * Count starts at 0; setCount stores any value, negatives included.
	 */
	private int 							count = 0;
	private String 							id;
	// Instance Members END

	/**
	 * This method is used to set tag count.
	 *
	 * @param count 		<code>int</code>
	 */
	public void setCount(int count){
		this.count = count;
	}
	
	public void setTagId(String id) {
		this.id = id;
	}

	@Override
	public Tag copy() {
		// Shallow copy via Object.clone(); name and value are shared with the original.
		Tag myCopy = null;
		try {
			myCopy = (Tag)super.clone();
		} catch (CloneNotSupportedException ex) {
			System.out.println("Cannot clone this object");
		}
		return myCopy;
	}

	@Override
	public Object clone() {
		return copy();
	}

	/**
	 * This method is used to store the name of the tag.
	 *
	 * @param name 		<code>String</code>
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * This method is used to store the value of the tag.
	 *
	 * @param value 		<code>String</code>
	 */
	public void setValue(String value) {
		this.value = value;
	}	

}
