/*
 * Serializable record model that extends SortOrderSettings. It holds a title, flags, image and
 * note text, and lists of members, teams, photos, keywords, sections, activities, tags, comments
 * and attachments. compareTo orders records by a key chosen from the inherited sortOrder. The two
 * copy constructors make shallow copies: each non-null list goes into a new ArrayList that holds
 * the same elements, and settings are copied through Settings' own copy constructor. The
 * one-argument form always builds a new creator, while the two-argument form skips a null one.
 */
package com.branovik.splashidteams4.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Document extends SortOrderSettings implements Serializable, Comparable<Document> {

    String title;
    boolean hasPermission;
    boolean groupHeader;
    boolean favorite;
    boolean hasAttachment;
    boolean cdnIcon;
    String image;
    String imageUrl;
    String note;
    String file;
    String viewCount;
    /**
     * Stored as text. The reminder sort compares these strings, so it matches time order only when
     * the strings sort that way.
     */
    String remindAt;

    /**
     * Every list stays null until set. The getters return the stored list itself, not a copy.
     */
    ArrayList<Member> members;
    ArrayList<Member> commentMembers;
    ArrayList<Item> teams;
    ArrayList<SharedItem> photos;
    ArrayList<Editor> keywords;
    ArrayList<Account> sections;
    ArrayList<Addon> activities;
    ArrayList<Tag> tags;
    ArrayList<Comment> comments;
    ArrayList<Attachment> attachments;
    Settings settings;

    Member creator;

    public Settings getSettings() {
        return settings;
    }

    public void setSettings(Settings settings) {
        this.settings = settings;
    }

    public Member getCreator() {
        return creator;
    }

    public void setCreator(Member creator) {
        this.creator = creator;
    }

    public ArrayList<Addon> getActivities() {
        return activities;
    }

    public void setActivities(ArrayList<Addon> activities) {
        this.activities = activities;
    }

    public ArrayList<Member> getCommentMembers() {
        return commentMembers;
    }

    public void setCommentMembers(ArrayList<Member> commentMembers) {
        this.commentMembers = commentMembers;
    }

    public ArrayList<Comment> getComments() {
        return comments;
    }

    public void setComments(ArrayList<Comment> comments) {
        this.comments = comments;
    }

    public ArrayList<Attachment> getAttachments() {
        return attachments;
    }

    public void setAttachments(ArrayList<Attachment> attachments) {
        this.attachments = attachments;
    }

    public ArrayList<Tag> getTags() {
        return tags;
    }

    public void setTags(ArrayList<Tag> tags) {
        this.tags = tags;
    }

    public ArrayList<Account> getSections() {
        return sections;
    }

    public void setSections(ArrayList<Account> sections) {
        this.sections = sections;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public boolean hasAttachment() {
        return hasAttachment;
    }

    public void setHasAttachment(boolean hasAttachment) {
        this.hasAttachment = hasAttachment;
    }

    public boolean isCdnIcon() {
        return cdnIcon;
    }

    public void setCdnIcon(boolean cdnIcon) {
        this.cdnIcon = cdnIcon;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public void setViewCount(String viewCount) {
        this.viewCount = viewCount;
    }

    public String getRemindAt() {
        return remindAt;
    }

    public void setRemindAt(String remindAt) {
        this.remindAt = remindAt;
    }

    public ArrayList<Editor> getKeywords() {
        return keywords;
    }

    public void setKeywords(ArrayList<Editor> keywords) {
        this.keywords = keywords;
    }

    public ArrayList<SharedItem> getPhotos() {
        return photos;
    }

    public void setPhotos(ArrayList<SharedItem> photos) {
        this.photos = photos;
    }

    public ArrayList<Item> getTeams() {
        return teams;
    }

    public void setTeams(ArrayList<Item> teams) {
        this.teams = teams;
    }

    public ArrayList<Member> getMembers() {
        return members;
    }

    public void setMembers(ArrayList<Member> members) {
        this.members = members;
    }

    public boolean hasPermission() {
        return hasPermission;
    }

    public void setHasPermission(boolean hasPermission) {
        this.hasPermission = hasPermission;
    }

    // A list row that only carries a group's name in its title.
    public boolean isGroupHeader() {
        return groupHeader;
    }

    public void setGroupHeader(boolean groupHeader) {
        this.groupHeader = groupHeader;
    }

    // Order of the sorted lists: sortOrder 1 by reminder, 2 by creation, 3 by last change, otherwise
    // by title. Missing values go last.
    @Override
    public int compareTo(Document other) {
        // Each side takes its key from its own sortOrder. Example with sortOrder 4: "apple"
        // against "Banana" ignores case and returns a negative number, so apple comes first. If
        // this key is null and the other is "x", the result is 1 and this record sorts after. Two
        // null keys compare as 0.
        String a = sortKey();
        String b = other.sortKey();
        if (a == null || b == null)
            return a == null ? (b == null ? 0 : 1) : -1;
        return a.compareToIgnoreCase(b);
    }

    String sortKey() {
        // createdDate and modifiedDate are inherited from the superclass. sortOrder 0, or any
        // value other than 1, 2 or 3, falls back to the title.
        return sortOrder == 1 ? remindAt : sortOrder == 2 ? createdDate : sortOrder == 3 ? modifiedDate : title;
    }

    // Copies everything except the revision and the attachments
    public Document(Document item) {
        // These identity and audit fields come through inherited getters.
        this.id = item.getId();
        this.typeId = item.getTypeId();
        this.categoryId = item.getCategoryId();
        this.ownerId = item.getOwnerId();
        this.orgId = item.getOrgId();
        this.createdBy = item.getCreatedBy();
        this.createdDate = item.getCreatedDate();
        this.modifiedBy = item.getModifiedBy();
        this.modifiedDate = item.getModifiedDate();

        // The sort settings are copied so the copy sorts the same way as its source.
        this.sortOrder = item.getSortOrder();
        this.sortField = item.getSortField();
        this.sortDirection = item.getSortDirection();
        this.sortGroup = item.getSortGroup();
        this.title = item.getTitle();
        this.hasPermission = item.hasPermission();
        this.favorite = item.isFavorite();
        this.hasAttachment = item.hasAttachment();
        this.cdnIcon = item.isCdnIcon();
        this.image = item.getImage();
        this.imageUrl = item.getImageUrl();
        this.note = item.getNote();
        // file and viewCount have no getters, so they are read straight from the field.
        this.file = item.file;
        this.viewCount = item.viewCount;
        this.remindAt = item.getRemindAt();

        // Adding or removing items in the copy's lists leaves the source's lists unchanged, but a
        // change made to an element is seen by both. A null list in the source stays null here.
        if (item.getMembers() != null) {
            this.members = new ArrayList<>(item.getMembers());
        }
        if (item.getCommentMembers() != null) {
            this.commentMembers = new ArrayList<>(item.getCommentMembers());
        }
        if (item.getTeams() != null) {
            this.teams = new ArrayList<>(item.getTeams());
        }
        if (item.getPhotos() != null) {
            this.photos = new ArrayList<>(item.getPhotos());
        }
        if (item.getKeywords() != null) {
            this.keywords = new ArrayList<>(item.getKeywords());
        }
        if (item.getSections() != null) {
            this.sections = new ArrayList<>(item.getSections());
        }
        if (item.getActivities() != null) {
            this.activities = new ArrayList<>(item.getActivities());
        }
        if (item.getSettings() != null) {
            // Settings' copy constructor gives the copy its own values and headers lists.
            this.settings = new Settings(item.getSettings());
        }
        this.creator = new Member(item.getCreator());
        if (item.getComments() != null) {
            this.comments = new ArrayList<>(item.getComments());
        }
        if (item.getTags() != null) {
            this.tags = new ArrayList<>(item.getTags());
        }
    }

    /**
     * Copies the same fields as the constructor above, plus revision and attachments. The creator
     * is copied only when present.
     */
    public Document(Document item, boolean fullCopy) {
        this.id = item.getId();
        this.typeId = item.getTypeId();
        this.categoryId = item.getCategoryId();
        this.ownerId = item.getOwnerId();
        this.orgId = item.getOrgId();
        this.createdBy = item.getCreatedBy();
        this.createdDate = item.getCreatedDate();
        this.modifiedBy = item.getModifiedBy();
        this.modifiedDate = item.getModifiedDate();

        // The revision is copied only by this form.
        this.revision = item.getRevision();
        this.sortOrder = item.getSortOrder();
        this.sortField = item.getSortField();
        this.sortDirection = item.getSortDirection();
        this.sortGroup = item.getSortGroup();
        this.title = item.getTitle();
        this.hasPermission = item.hasPermission();
        this.favorite = item.isFavorite();
        this.hasAttachment = item.hasAttachment();
        this.cdnIcon = item.isCdnIcon();
        this.image = item.getImage();
        this.imageUrl = item.getImageUrl();
        this.note = item.getNote();
        this.file = item.file;
        this.viewCount = item.viewCount;
        this.remindAt = item.getRemindAt();

        if (item.getMembers() != null) {
            this.members = new ArrayList<>(item.getMembers());
        }
        if (item.getCommentMembers() != null) {
            this.commentMembers = new ArrayList<>(item.getCommentMembers());
        }
        if (item.getTeams() != null) {
            this.teams = new ArrayList<>(item.getTeams());
        }
        if (item.getPhotos() != null) {
            this.photos = new ArrayList<>(item.getPhotos());
        }
        if (item.getKeywords() != null) {
            this.keywords = new ArrayList<>(item.getKeywords());
        }
        if (item.getSections() != null) {
            this.sections = new ArrayList<>(item.getSections());
        }
        // Attachments are copied only by this form, and with the same list rules as the others.
        if (item.getAttachments() != null) {
            this.attachments = new ArrayList<>(item.getAttachments());
        }
        if (item.getActivities() != null) {
            this.activities = new ArrayList<>(item.getActivities());
        }
        if (item.getSettings() != null) {
            this.settings = new Settings(item.getSettings());
        }

        // A null source creator leaves this copy's creator null instead of building a Member from
        // it.
        if (item.getCreator() != null) {
            this.creator = new Member(item.getCreator());
        }

        if (item.getComments() != null) {
            this.comments = new ArrayList<>(item.getComments());
        }
        if (item.getTags() != null) {
            this.tags = new ArrayList<>(item.getTags());
        }
    }

    /**
     * Leaves every list, the settings and the creator null.
     */
    public Document() {

    }
}
