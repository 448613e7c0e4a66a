package app.model;

import app.auth.util.Validator;

/**
 * Only title and description are checked on set, against the 45 and 500 limits noted beside them;
 * every other setter stores its value as given.
 */
public final class Artwork implements Item
{
	// Instance Members START
	private String							title;							// max 45 chars
	private String							description;					// max 500 chars 
	private String							link;
	private String							slug;
	private String							author;
	/**
	 * Boxed, so it stays null until setPublished is called; getPublished callers must handle null
	 * before unboxing.
	 */
	private Boolean 						published;
	private String 							caption;
	private String 							summary;
	private String 							keywords;
	private String 							tags;
	private String 							source;
	private String 							notes;
	/**
	 * version starts at 0 and rating at 0.0 until set.
	 */
	private int 							version = 0;
	private double 							rating = 0.0;
	private String 							artworkId;
	private String 							userId;
	private String 							origUserId;
	private String 							origArtworkId;
	private int 							favoriteCount = 0;
	private String 							collectionId;
	private double 							imageRatio = 0.0;
	private String 							imageUrl;
	private String 							mediumUrl;
	private String 							largeUrl;
	/**
	 * Whether others may download the posted image; sent with the upload.
	 */
	private Boolean 						downloadable;
	// Instance Members END
	
	//////////////////////////////////////////////
	/// Setters and Getters
	//////////////////////////////////////////////
	/**
	 * This method returns the slug.
	 *
	 * @return String
	 */
	public String getSlug() {
		return slug;
	}

	/**
	 * This method returns the tags.
	 *
	 * @return String
	 */
	public String getTags() {
		return tags;
	}

	/**
	 * This method returns the description of the artwork.
	 *
	 * @return String description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * This method returns the published flag of the artwork.
	 *
	 * @return Boolean published
	 */
	public Boolean getPublished() {
		return published;
	}

	/**
	 * This method returns the notes attached to the artwork.
	 *
	 * @return String note
	 */
	public String getNotes() {
		return notes;
	}

	/**
	 * This method returns the keywords attached to the artwork.
	 *
	 * @return String keywords
	 */
	public String getKeywords() {
		return keywords;
	}

	/**
	 * This method returns the title of the artwork.
	 *
	 * @return String title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * This method is used to set link of the artwork.
	 *
	 * @param link		<code>String</code>
	 */
	public void setLink(String link) {
		this.link = link;
	}
	
	/**
	 * This method is used to set a slug for the artwork.
	 *
	 * @param slug 		<code>String</code>
	 */
	public void setSlug(String slug) {
		this.slug = slug;
	}	

	/**
	 * This method is used to set tags of the artwork.
	 *
	 * @param tags 		<code>String</code>
	 */	
	public void setTags(String tags){
		this.tags = tags;
	}	
	
	/**
	 * This method is used to set description of the artwork.
	 *
	 * @param _description 		<code>String</code>
	 */
	public void setDescription(String _description) {
		// The length is checked before the field is written.
		Validator.checkMaxLength(_description,500,"description");
		this.description = _description;
	}
	
	/**
	 * This method is used to set the description of the artwork without checking its length.
	 *
	 * @param _description 		<code>String</code>
	 */
	public void setDescriptionUnchecked(String _description) {
		// Skips the 500-character check in setDescription, so the stored value can exceed that
		// limit.
		this.description = _description;
	}	
	

	/**
	 * This method is used to set the published flag of the artwork.
	 *
	 * @param _published 		<code>Boolean</code>
	 */	
	public void setPublished(Boolean _published){
		this.published = _published;
	}	
	
	/**
	 * This method is used to set version of the artwork.
	 *
	 * @param version 		<code>int</code>
	 */		
	public void setVersion(int version) {
		this.version = version;
	}

	/**
	 * This method is used to set Author info for the artwork.
	 *
	 * @param _authorInfo 		<code>String</code>
	 */		
	public void setAuthor(String _authorInfo) {
		this.author = _authorInfo;
	}

	/**
	 * This method is used to set Rating of the artwork.
	 *
	 * @param _rating 		<code>double</code>
	 */		
	public void setRating(double _rating) {
		this.rating = _rating;
	}	

	/**
	 * This method is used to set caption of the artwork.
	 *
	 * @param caption 		<code>String</code>
	 */		
	public void setCaption(String caption) {
		this.caption = caption;
	}	

	/**
	 * This method is used to set notes for the artwork.
	 *
	 * @param notes 		<code>String</code>
	 */		
	public void setNotes(String notes) {
		this.notes = notes;
	}	
	
	/**
	 * This method is used to set the title of the artwork without checking its length.
	 *
	 * @param title 		<code>String</code>
	 */	
	public void setTitleUnchecked(String title) {
		// Skips the 45-character check in setTitle, so the stored value can exceed that limit.
		this.title = title;
	}

	/**
	 * This method is used to set source of the artwork.
	 *
	 * @param source 		<code>String</code>
	 */		
	public void setSource(String source) {
		this.source = source;
	}

	/**
	 * This method is used to set summary of the artwork.
	 *
	 * @param summary 		<code>String</code>
	 */		
	public void setSummary(String summary) {
		this.summary = summary;
	}
	
	/**
	 * This method is used to set keywords of the artwork.
	 *
	 * @param keywords 		<code>String</code>
	 */		
	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}	
	
	/**
	 * This method is used to set title of the artwork.
	 *
	 * @param _title <code>String</code>
	 */
	public void setTitle(String _title) {
		Validator.checkMaxLength(_title, 45, "title");
		this.title = _title;
	}
	
	public String getArtworkId() {
		return artworkId;
	}

	public String getAuthor() {
		return author;
	}

	public String getCollectionId() {
		return collectionId;
	}

	public String getMediumUrl() {
		return mediumUrl;
	}

	public Boolean isDownloadable() {
		return downloadable;
	}

	public void setArtworkId(String artworkId) {
		this.artworkId = artworkId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setOrigUserId(String origUserId) {
		this.origUserId = origUserId;
	}

	public void setOrigArtworkId(String origArtworkId) {
		this.origArtworkId = origArtworkId;
	}

	public void setFavoriteCount(int favoriteCount) {
		this.favoriteCount = favoriteCount;
	}

	public void setCollectionId(String collectionId) {
		this.collectionId = collectionId;
	}

	public void setImageRatio(double imageRatio) {
		this.imageRatio = imageRatio;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void setMediumUrl(String mediumUrl) {
		this.mediumUrl = mediumUrl;
	}

	public void setLargeUrl(String largeUrl) {
		this.largeUrl = largeUrl;
	}

	public void setDownloadable(Boolean downloadable) {
		this.downloadable = downloadable;
	}

	@Override
	public Artwork copy() {
		// Shallow copy via Object.clone(); the String fields and the Boolean are shared with the
		// original.
		Artwork myCopy = null;
		// Item extends Cloneable, so the catch below is not reached; if it were, null would be
		// returned.
		try {
			myCopy = (Artwork)super.clone();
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
