package app.model;

/**
 * Plain holder of layout values; every setter stores its argument as given, with no range or null
 * check.
 */
public final class Artist implements Item
{
	// Instance Members START
	private String							category;
	private int								width;
	private int								height;
	private int								depth;
	private int 							rows;
	private int 							columns;
	private int 							padding;
	private String 							note;
	private String 							tag;
	private String 							label;
	private String 							userId;
	private String 							userName;
	private String 							description;
	private String 							userImageUrl;
	private int 							postCount;
	private int 							repostCount;
	private int 							repostedCount;
	private int 							favoritedCount;
	private int 							followerCount;
	private int 							followingCount;
	
	// Instance Members END

	/**
	 * This method is used to set item note.
	 *
	 * @param itemNote <code>String</code>
	 */
	public void setNote(String itemNote)
	{
		note = itemNote;
	}

	/**
	 * This method is used to set the width.
	 *
	 * @param width <code>int</code>
	 */
	public void setWidth(int width)
	{
		this.width=width;
	}

	/**
	 * This method is used to set the height.
	 *
	 * @param height <code>int</code>
	 */
	public void setHeight(int height)
	{
		this.height=height;
	}

	/**
	 * This method is used to set the depth.
	 *
	 * @param depth <code>int</code>
	 */
	public void setDepth(int depth)
	{
		this.depth=depth;
	}

	/**
	 * This method is used to set the label of Item.
	 *
	 * @param label <code>String</code>
	 */
	public void setLabel(String label)
	{
		this.label=label;
	}

	/**
	 * This method is used to set the category of the item.
	 *
	 * @param category <code>String</code>
	 */
	public void setCategory(String category)
	{
		this.category=category;
	}

	/**
	 * This method is used to set tag for an item.
	 *
	 * @param tag <code>String</code>
	 */
	public void setTag(String tag){
		this.tag=tag;
	}

	/**
	 * This method is used to set number of columns.
	 *
	 * @param columns <code>int</code>
	 */
	public void setColumns(int columns){
		this.columns = columns;
	}

	/**
	 * This method is used to set number of rows.
	 *
	 * @param rows <code>int</code>
	 */
	public void setRows(int rows){
		this.rows = rows;
	}

	/**
	 * This method is used to set padding.
	 *
	 * @param padding <code>int</code>
	 */
	public void setPadding(int padding){
		this.padding = padding;
	}	
	
	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setUserImageUrl(String userImageUrl) {
		this.userImageUrl = userImageUrl;
	}

	public void setPostCount(int postCount) {
		this.postCount = postCount;
	}

	public void setRepostCount(int repostCount) {
		this.repostCount = repostCount;
	}

	public void setRepostedCount(int repostedCount) {
		this.repostedCount = repostedCount;
	}

	public void setFavoritedCount(int favoritedCount) {
		this.favoritedCount = favoritedCount;
	}

	public void setFollowerCount(int followerCount) {
		this.followerCount = followerCount;
	}

	public void setFollowingCount(int followingCount) {
		this.followingCount = followingCount;
	}

	/**
	 * This method is used to copy item information.
	 *
	 * @return Item copy 
	 */
	@Override
	public Artist copy() {
		// Shallow copy: Object.clone() copies each field, so the copy shares the same String
		// references and gets its own ints.
		Artist myCopy = null;
		try {
			myCopy = (Artist)super.clone();
		} catch (CloneNotSupportedException e) {
		    System.out.println("Cannot clone this object");
		}
		return myCopy;
	}	

	/**
	 * Delegates to copy(), which calls Object.clone() directly, so the two methods never recurse
	 * into each other.
	 */
	@Override
	public Object clone() {
		return copy();
	}

}
