package com.norverex.core.model.avatar;

/**
 * Cache of AvatarData looked up by avatar hash code. getCurrentChecksum and getStoragePath may
 * return null, as in DefaultAvatarCollection.
 */
public interface AvatarCollection {
    public AvatarData getAvatar(long hashCode);

    public void removeAll();

    public void removeAvatar(AvatarData aAvatarData);

    public void updateAvatar(AvatarData aAvatarData);

	/**
	 * Returns the current avatar checksum value for the specified hash code.
	 *
	 *	@return checksum string for the specified hash code
	 */
	public String getCurrentChecksum(long hashCode);

    /**
     * Retrieves the path to the directory where the Avatar collection should store its images
     * @return The path to the directory where the Avatar collection should store its images
     */
    public String getStoragePath();
}
