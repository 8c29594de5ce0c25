/*
 * Turns the DataMap trees received from the protocol into contact, bridge, group, invitation,
 * location-access and bridge-type model objects, and hands most of them to a DataNotifier rather
 * than returning them. parseSubProfile is the entry point for a full profile map: it parses the
 * own contact, then the "contacts", "bridge", "contact_add", "group_sub", "user_acl" and
 * "supported_services" sections in that order, delegating to the other parse methods.
 * setDataNotifier must be called before any method that notifies, because the notifier field is
 * dereferenced without a null check. During sign-in, contact parsing reports handshake progress
 * from 11 to 90 and group parsing from 91 to 95. When the MemoryMonitor reports pressure,
 * non-personal contacts are skipped, group member lists are dropped, and an OutOfMemoryError
 * triggers a retry of the same entry.
 */
package com.melmelia.norverex.integration.jswitch;

import com.melmelia.norverex.Log;
import com.melmelia.norverex.constants.GroupAdminConstants;
import com.melmelia.norverex.constants.OnlineConstants;
import com.melmelia.norverex.integration.DataMap;
import com.melmelia.norverex.model.bridge.Bridge;
import com.melmelia.norverex.model.bridge.BridgeType;
import com.melmelia.norverex.model.contact.ContactData;
import com.melmelia.norverex.model.contact.ContactExtendedProfile;
import com.melmelia.norverex.model.contact.Location;
import com.melmelia.norverex.model.contact.LocationAccessControl;
import com.melmelia.norverex.model.group.GroupContactsCollection;
import com.melmelia.norverex.model.group.GroupData;
import com.melmelia.norverex.util.IDUtil;
import com.melmelia.norverex.util.MemoryMonitor;
import com.melmelia.norverex.util.StringUtil;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Its only state is the notifier reference; each parse method reads one DataMap and either returns
 * model objects or forwards them to mDataNotifier.
 */
class DatamapHandler implements ProtocolConstants {
	/**
	 * Receives every notification sent by the parse methods; it stays null until setDataNotifier
	 * is called.
	 */
	DataNotifier mDataNotifier;
	private final String TAG = "DatamapHandler";
	/**
	 * A bridge id of zero or below produces a contact with no bridge, so the -1 passed for the own
	 * contact list and for leftover blocked ids both yield plain contacts.
	 */
	private ContactData createContactContainer(long aContactId, long aBridgeId) {
		ContactData contact;
		if (aBridgeId <= 0) {
			contact = new ContactData(aContactId);
		} else {
			contact = new ContactData(aContactId, new Bridge(aBridgeId));
		}
		return contact;
	}
	/**
	 * Each key of the map is a bridge id and its value is a sub-map of bridge fields; entries
	 * whose key parses to -1 are skipped, so the result can be shorter than the map.
	 */
	Vector parseBridge(DataMap mapData) {
		int size = mapData.size();
		Vector bridges = new Vector(size, size);

		for (int i = 0; i < size; i++) {

			String key = mapData.getKeyAt(i);

			long id = IDUtil.parseId(key);
			if (id == -1) {
				Log.w(TAG, "Bridge datamap had an ID of -1.");
				continue;
			}

			DataMap bridgeInfo = mapData.getValueDataMap(key);

			Bridge bridge = new Bridge(id);

			// An absent type is stored as -1.
			int type = bridgeInfo.getValueInt("bridge-type", -1);

			String enabled = bridgeInfo.getValueString("enabled");

			String nickname = bridgeInfo.getValueString("nickname");

			String username = bridgeInfo.getValueString("username");

			String status = bridgeInfo.getValueString("status");

			String domain = bridgeInfo.getValueString("domain");

			bridge.setBridgeTypeId(type);
			// The bridge is enabled only when the field is exactly "1"; an absent field or any
			// other value gives false.
			bridge.setEnabled("1".equals(enabled));
			bridge.setUsername(username);
			bridge.setNickname(nickname);
			bridge.setStatusMessage(status);
			bridge.setDomain(domain);

			bridges.addElement(bridge);
		}
		return bridges;
	}
	/**
	 * Returns null only for a null map; every other call returns a Vector of ContactInvite
	 * objects, one per entry with a valid id, each pairing a contact with its optional "mesg"
	 * text.
	 */
	Vector parseContactAdd(DataMap contacts) {
		if (contacts != null) {

			int size = contacts.size();
			Vector contactPairs = new Vector(size, size);
			// parse all contacts
			for (int i = 0; i < size; i++) {

				String key = contacts.getKeyAt(i);
				long id = IDUtil.parseId(key);

				// check if ID correct
				if (id == -1) {
					continue;
				}

				ContactData contact = new ContactData(id);
				DataMap contactInfo = contacts.getValueDataMap(key);

				String name = contactInfo.getValueString("name");

				String mesg = contactInfo.getValueString("mesg");



				// Without a "name" entry the invite still goes out, with a contact that carries
				// only its id.
				if (name != null) {
					contact.setUsername(name);

					// The icon id is read only for the log line and is not stored on the contact.
					int iconId = contactInfo.getValueInt("Icon-Id", -1);

					Log.v(TAG, "handleContactAdd - " + contact.toString()
							+ ", Icon-Id:" + iconId);

				}
				contactPairs.addElement(new ContactInvite(contact, mesg));

			}

			return contactPairs;
		}
		return null;
	}
	/**
	 * Merges the fields present in the map into an existing contact; absent ints come back as -1
	 * and absent strings as null, and those sentinels leave the old value in place. For example, a
	 * map that holds only "status" changes just the status message.
	 */
	void parseContactUpdate(ContactData data, DataMap contactInfo) {
		String status = contactInfo
				.getValueString("status");

		// OnlineConstants.get maps the integer code to a status; when it returns null the online
		// status is left as it was.
		OnlineConstants.OnlineStatus onlineStatus = OnlineConstants
				.get(contactInfo.getValueInt(
						"online-status", -1));

		int deviceType = contactInfo.getValueInt(
				"device-type", -1);

		int state = contactInfo.getValueInt("state",
				-1);

		String nickname = contactInfo
				.getValueString("nickname");

		String username = contactInfo
				.getValueString("username");

		int privileges = contactInfo.getValueInt(
				"privileges", -1);

		int reputation = contactInfo.getValueInt(
				"rep", -1);

		DataMap extProfile = contactInfo
				.getValueDataMap("user_data.ext");

		DataMap userDataExtAcl = contactInfo
				.getValueDataMap("user_acl.ext");

		// Only the presence of "user_data.ext" triggers profile parsing; the ACL map is passed on
		// even when it is null.
		if (extProfile != null) {
			parseExtendedProfile(data, extProfile, userDataExtAcl);
		}

		if (privileges != -1) {
			data.setPriviliges(privileges);
		}

		if (reputation != -1) {
			data.setReputation(reputation);
		}

		if (status != null) {
			data.setStatusMessage(status);
		}

		if (onlineStatus != null) {

			data.setOnlineStatus(onlineStatus);
		}

		if (deviceType != -1) {
			data.setDeviceType(deviceType);
		}
		if (nickname != null) {
			data.setNickName(nickname);
		}
		if (state != -1) {
			data.setState(state);
		}

		// A CONTACT value of 1 marks a personal contact, any other value that is present clears
		// the flag, and an absent key leaves the flag unchanged.
		if (contactInfo.getValueInt("CONTACT", -1) != -1) {
			data.setPersonalContact((contactInfo.getValueInt(
					"CONTACT", -1) == 1));
		}

		// The username is overwritten only for bridged contacts.
		if (data.isBridgedContact() && username != null) {
			data.setUsername(username);
		}
		// The location map is passed on even when absent; parseUserLocation ignores null and
		// clears the location for an empty map.
		DataMap loc = contactInfo.getValueDataMap("user_data.loc");
		parseUserLocation(data, loc);

	}
	/**
	 * For each bridge id key, fetches the contact map stored under the key "<id>.contacts" and
	 * parses it as that bridge's list, without a blocked list and without progress reports.
	 */
	void parseBridgeContactsList(DataMap mapData) {

		int size = mapData.size();

		for (int i = 0; i < size; i++) {

			String key = mapData.getKeyAt(i);
			long id = IDUtil.parseId(key);

			if (id == -1) {
				Log.w(TAG, "Bridge id was -1.");
				continue;
			}

			DataMap map = mapData.getValueDataMap(key + ".contacts");

			parseContactsList(map, id, null, false);
		}
	}
	/**
	 * Blocked ids are first gathered into a set; every parsed contact whose id is in the set is
	 * marked blocked and removed from it. Contacts go to the notifier in batches of 32, and
	 * whatever is left over (the final partial batch, plus blocked ids that never appeared in the
	 * list) is sent at the end.
	 */
	void parseContactsList(DataMap contacts, long bridgeId,
			DataMap aBlockedContacts, boolean isInSigninState) {
		if (contacts == null) {
			return;
		}

		// The initial capacity of 32 also serves as the batch size, since the loop flushes as soon
		// as size reaches capacity, so the Vector never grows during the loop.
		Vector contactVector = new Vector(32, 32);

		// Keyed and valued by the same Long, so the Hashtable works as a set of blocked ids.
		Hashtable blockedVector = new Hashtable();

		int i;
		// next get blocked Ids
		if (aBlockedContacts != null) {
			for (i = 0; i < aBlockedContacts.size(); i++) {
				try {
					// Blocked keys are parsed with Long.parseLong rather than IDUtil.parseId; a
					// key that does not parse is logged and skipped.
					long blockedId = Long.parseLong(aBlockedContacts.getKeyAt(i));
					blockedVector.put(new Long(blockedId),new Long(blockedId));
				} catch (NumberFormatException e) {
					Log.e(TAG,
							"Couldn't parse blocked contact's identifier.", e);
				}
			}
		}

		int size = contacts.size();

		for (i = 0; i < size; i++) {
			if (isInSigninState) {
				// Progress runs from 11 to 90: with size 200 and i 100 it is (int)(0.5 * 80) + 11
				// = 51.
				int progress = (int) (((float) i / size) * 80) + 11;
				mDataNotifier.notifyHandshakeStatusChange(2, progress);
			}

			try {
				long id = IDUtil.parseId(contacts.getKeyAt(i));

				if (id == -1) {
					continue;
				}

				DataMap contactInfo = contacts.getValueDataMapAt(i);

				// under memory pressure only personal contacts are parsed
				if(MemoryMonitor.getInstance().isMemoryLimited() 
						|| !MemoryMonitor.getInstance().isAvailableMemory()) {
					// Any CONTACT value that is present, even 0, keeps the entry; only entries
					// without the key are skipped.
					int isContact = contactInfo.getValueInt("CONTACT", -1);
					if (isContact == -1 ){
						continue;
					}
				}
				
				ContactData data = createContactContainer(id,
						bridgeId);
				
				// Contacts under a bridge start out as personal and take their username from the
				// map, before parseContactUpdate runs.
				if (bridgeId > 0) {
					data.setPersonalContact(true);
					data.setUsername(contactInfo.getValueString("username"));
				}
				
				int iconId = contactInfo.getValueInt("Icon-Id", -1);
				if (iconId != -1) {
					data.setIconId(iconId);
				}

				// This runs after the bridge defaults, so a CONTACT value other than 1 in the map
				// can still clear the personal flag set above.
				parseContactUpdate(data, contactInfo);

				// here check if contact is in the blocked list

				if (blockedVector != null && blockedVector.size() > 0) {
					Long contactId = new Long(id);
					// Removing the matched id is what leaves only the unmatched blocked ids in the
					// set for the step after the loop.
					if (blockedVector.remove(contactId) != null) {
						data.setBlocked(true);
					}
				}

				contactVector.addElement(data);

				// The same Vector object is passed with every batch and is emptied right after the
				// call, so any reference the receiver keeps will see later batches.
				if (contactVector.size() == contactVector.capacity()) {
					mDataNotifier.notifyContactDetailsReceived(contactVector);

					// clear stored info
					contactVector.removeAllElements();
				}
			} catch (OutOfMemoryError e) {
				// An OutOfMemoryError raised while the monitor already reports limited memory is
				// rethrown. Otherwise isAvailableMemory is called and its result discarded, and i
				// is decremented so the loop's increment revisits the same entry.
				if (MemoryMonitor.getInstance().isMemoryLimited() == true) {
					throw e;
				}
				
				MemoryMonitor.getInstance().isAvailableMemory();
				// retry the same contact
				i--;
			}
		}

		// The logged count is the size of the map, including entries that were skipped.
		Log.d(TAG,
				"handleDataMapContactsList: Parsed/Handled " + size
						+ " contacts for bridge " + bridgeId + ".");

		// here we process contacts that should be blocked
		Enumeration blockedEnum = blockedVector.elements();

		// Each blocked id that was not in the list becomes a bare, bridgeless contact with only
		// the blocked flag set, and is appended to the final batch.
		while (blockedEnum.hasMoreElements()) {
			Long contactId = (Long) blockedEnum.nextElement();

			ContactData contact = createContactContainer(
					contactId.longValue(), -1);
			contact.setBlocked(true);
			contactVector.addElement(contact);
		}

		blockedVector.clear();

		if (contactVector.size() != 0) {
			mDataNotifier.notifyContactDetailsReceived(contactVector);
		}

		// -1 is the id that parseSubProfile passes for the own list, so only bridge lists get a
		// completion notice.
		if (bridgeId != -1) {
			mDataNotifier.notifyBridgeContactsReceived(bridgeId);
		}

	}
	/**
	 * Each key of the outer map is a group id. Within each group map, numeric keys are members and
	 * the other keys are group properties. The group's details are always notified, and its member
	 * list is notified only when it holds at least one member.
	 */
	void parseGroupSub(DataMap subGroup, boolean isInSigninState) {
		int i;

		MemoryMonitor memMonitor = MemoryMonitor.getInstance();

		// This only logs a warning; parsing continues and the per-member checks decide what is
		// kept.
		if (memMonitor.isAvailableMemory() == false) {
			Log.w(TAG, "handleGroupSub(): Out of memory parsing groups.");
		}

		int size = subGroup.size();

		for (i = 0; i < size; i++) {
			if (isInSigninState) {
				// Progress runs from 91 to 95: with size 10 and i 5, (int)(0.5 * 5) is 2, giving
				// 93.
				int progress = (int) (((float) i / size) * 5) + 91;
				mDataNotifier.notifyHandshakeStatusChange(3, progress);
			}

			try {
				long groupId = IDUtil.parseId(subGroup.getKeyAt(i));

				if (groupId == -1) {
					continue;
				}

				DataMap singleGroup = subGroup.getValueDataMapAt(i);

				GroupData groupData = new GroupData(groupId,
						singleGroup.getValueString("name"));

				Log.d(TAG, "Parsing group datamap '" + groupData.getGroupName()
						+ "'");

				// The count stays at -1 when the group map has no numeric key, so a group without
				// listed members is reported with a count of -1 rather than 0.
				int groupMemberCount = -1;
				// visit all keys
				int datamapSize = singleGroup.size();
				// create new collection

				Vector groupContacts = new Vector(datamapSize);

				for (int currKey = 0; currKey < datamapSize; currKey++) {
					String groupKey = singleGroup.getKeyAt(currKey);

					if (StringUtil.isNumeric(groupKey)) {
						// this should be a contact

						if (groupMemberCount == -1) {
							groupMemberCount = 0;
						}

						// Every numeric key is counted, even when its member details are dropped
						// for lack of memory, so the count can exceed the delivered member list.
						groupMemberCount++;

						if (memMonitor.isAvailableMemory()
								&& !memMonitor.isMemoryLimited()) {
							// we have enough of memory
							long contactId = Long.parseLong(groupKey);
							DataMap contactMap = singleGroup
									.getValueDataMapAt(currKey);

							GroupAdminConstants.GroupAdminStatus adminStatus = GroupAdminConstants.GROUP_ACTION_NORMAL_MEMBER;

							// A member with no sub-map or no "capabilities" entry stays a normal
							// member; otherwise the string is parsed as an int and mapped through
							// GroupAdminConstants.get.
							if (contactMap != null) {
								// check if contains capabilities key
								String adminFlag = contactMap
										.getValueString("capabilities");

								if (adminFlag != null) {
									adminStatus = GroupAdminConstants
											.get(Integer.parseInt(adminFlag));
								}
							}
							// now get all info for group contact
							GroupContactsCollection.GroupContact groupContact = new GroupContactsCollection.GroupContact(
									contactId);

							groupContact.setAdminStatus(adminStatus);

							groupContacts.addElement(groupContact);
						} else {
							// special handling of out of memory situation
							if (groupContacts.size() == 0) {
								// we don't parse contacts now :/
							} else {
								Log
										.w(
												TAG,
												"Memory limitation in group '"
														+ groupData
																.getDisplayName()
														+ "', will not be loaded.");

								groupContacts.removeAllElements();
							}
						}
					} else {
						// this should be a name
						if (groupKey.equalsIgnoreCase("name")) {
							// already set:
						} else if (groupKey
								.equalsIgnoreCase("desc")) {
							String desc = singleGroup
									.getValueString("desc");
							groupData.setGroupDescription(desc);
							Log.d(TAG, "  -> Description set (main): " + desc);

						} else if (groupKey
								.equalsIgnoreCase("Icon-Id")) {
							int iconId = singleGroup.getValueInt(
									"Icon-Id", -1);
							groupData.setIconId(iconId);
							Log.d(TAG, "  -> Icon set (main): " + iconId);

						} else if (groupKey
								.equalsIgnoreCase("owner")) {
							long owner = singleGroup.getValueLong(
									"owner", -1);
							groupData.setOwnerId(owner);
							Log
									.d(TAG, "  -> Owner set (main): " + owner);

						} else if (groupKey
								.equalsIgnoreCase("attributes")) {
							DataMap attr = singleGroup
									.getValueDataMap("attributes");

							if (attr != null) {

								// 1000 lies outside any valid latitude or longitude, so it marks
								// an attribute that was not seen; a location is set only when both
								// type 9 and type 10 appear.
								double latitude = 1000;
								double longitude = 1000;

								for (int j = 0; j < attr.size(); j++) {

									try {

										DataMap attrMap = attr
												.getValueDataMapAt(j);

										// Each attribute is a sub-map whose "attribute_type"
										// selects the group field that receives its "data" value.
										int attributeKey = attrMap.getValueInt(
												"attribute_type", -1);

										switch (attributeKey) {
											case 5: {
												int langId = attrMap
														.getValueInt(
																"data",
																-1);
												groupData.setLanguageId(langId);

												Log.d(TAG,
														"  -> Language ID set (attr): "
																+ langId);
												break;
											}
											case 1: {
												String longDesc = attrMap
														.getValueString("data");
												groupData
														.setLongDescription(longDesc);

												Log
														.d(
																TAG,
																"  -> Long description set (attr): "
																		+ longDesc);
												break;
											}
											case 15: {

												String tag = attrMap
														.getValueString("data");
												if (tag != null) {
													groupData.setTag1(tag);

													Log
															.d(
																	TAG,
																	"  -> Set tag 1 (attr): "
																			+ tag);

												}
												break;
											}
											case 16: {

												String tag = attrMap
														.getValueString("data");
												if (tag != null) {
													groupData.setTag2(tag);

													Log
															.d(
																	TAG,
																	"  -> Set tag 2 (attr): "
																			+ tag);

												}
												break;
											}
											case 17: {

												String tag = attrMap
														.getValueString("data");
												if (tag != null) {
													groupData.setTag3(tag);

													Log
															.d(
																	TAG,
																	"  -> Set tag 3 (attr): "
																			+ tag);

												}
												break;
											}
											case 18: {

												String tag = attrMap
														.getValueString("data");
												if (tag != null) {
													groupData.setTag4(tag);

													Log
															.d(
																	TAG,
																	"  -> Set tag 4 (attr): "
																			+ tag);

												}
												break;
											}
											case 19: {

												String tag = attrMap
														.getValueString("data");
												if (tag != null) {
													groupData.setTag5(tag);

													Log
															.d(
																	TAG,
																	"  -> Set tag 5 (attr): "
																			+ tag);

												}
												break;
											}
											case 20: {
												int category = attrMap
														.getValueInt(
																"data",
																-1);

												Integer categoryObj = new Integer(
														category);

												if (category != -1) {
													groupData
															.setCategory1(categoryObj);

													Log
															.d(
																	TAG,
																	"  -> Set category 1 (attr): "
																			+ category);

												}
												break;
											}
											case 21: {
												int category = attrMap
														.getValueInt(
																"data",
																-1);

												Integer categoryObj = new Integer(
														category);

												if (category != -1) {
													groupData
															.setCategory2(categoryObj);

													Log
															.d(
																	TAG,
																	"  -> Set category 2 (attr): "
																			+ category);

												}
												break;
											}
											case 22: {
												int category = attrMap
														.getValueInt(
																"data",
																-1);

												Integer categoryObj = new Integer(
														category);

												if (category != -1) {
													groupData
															.setCategory3(categoryObj);

													Log
															.d(
																	TAG,
																	"  -> Set category 3 (attr): "
																			+ category);

												}
												break;
											}
											case 23: {
												int category = attrMap
														.getValueInt(
																"data",
																-1);

												Integer categoryObj = new Integer(
														category);

												if (category != -1) {
													groupData
															.setCategory4(categoryObj);

													Log
															.d(
																	TAG,
																	"  -> Set category 4 (attr): "
																			+ category);

												}
												break;
											}
											case 24: {
												int category = attrMap
														.getValueInt(
																"data",
																-1);

												Integer categoryObj = new Integer(
														category);

												if (category != -1) {
													groupData
															.setCategory5(categoryObj);

													Log
															.d(
																	TAG,
																	"  -> Set category 5 (attr): "
																			+ category);

												}
												break;
											}
											case 8: {
												int iconId = attrMap
														.getValueInt(
																"data",
																-1);

												groupData.setIconId(iconId);

												Log
														.d(
																TAG,
																"  -> Icon set (attr): "
																		+ iconId);

												break;
											}
											case 9: {
												latitude = attrMap.getValueDouble("data", 1000);
												break;
											}
											case 10: {
												longitude = attrMap.getValueDouble("data", 1000);
												break;
											}
											// Any value other than 0 counts as premium, including
											// the -1 returned when "data" is absent. For example,
											// data 0 stores false and then falls into case 13,
											// which reads the same 0 and clears both the adult and
											// mature flags.
											case 11: {
												int premium = attrMap
														.getValueInt(
																"data",
																-1);

												if (premium != 0) {
													groupData
															.setIsPremium(new Boolean(
																	true));

													Log
															.d(
																	TAG,
																	"  -> Premium flag set. (attr)");
													break;
												}
												groupData
														.setIsPremium(new Boolean(
																false));

												Log
														.d(
																TAG,
																"  -> Premium flag unset. (attr)");
												// an unset premium flag also goes through the adult/mature handling
											}

											case 13: {
												int adult = attrMap.getValueInt(
														"data", -1);

												// Bit 0 is the adult flag and bit 1 the mature flag:
												// data 3 sets both, data 2 sets only mature, and a
												// missing value (-1, all bits set) sets both.
												if ((adult & 1) != 0) {
													groupData
															.setIsAdult(new Boolean(
																	true));

													Log
															.d(
																	TAG,
																	"  -> Adult flag set. (attr)");
												} else {
													groupData
															.setIsAdult(new Boolean(
																	false));

													Log
															.d(
																	TAG,
																	"  -> Adult flag unset. (attr)");
												}

												if ((adult & 2) != 0) {
													groupData
															.setIsMature(new Boolean(
																	true));

													Log
															.d(
																	TAG,
																	"  -> Mature flag set. (attr)");
												} else {
													groupData
															.setIsMature(new Boolean(
																	false));

													Log
															.d(
																	TAG,
																	"  -> Mature flag unset. (attr)");
												}
												break;
											}

											// These types are recognised but ignored, so they do
											// not produce the unhandled-attribute warning.
											case 0:
											case 2:
											case 3:
											case 4:
											case 6:
											case 7:
											case 12:
											case 14: {
												break;
											}
											default: {
												Log
														.w(
																TAG,
																"Unhandled attribute: "
																		+ attributeKey);
											}

										}
									} catch (NumberFormatException e) {
										// A NumberFormatException skips only the current
										// attribute; the remaining attributes are still read.
										Log
												.e(
														TAG,
														"Group attrbute key couldn't be parsed as a value.");
									}
								}
								
								// The Location constructor takes longitude before latitude, the
								// same argument order parseUserLocation uses.
								if (latitude != 1000 && longitude != 1000) {
									groupData
											.setLocation(new com.melmelia.norverex.model.contact.Location(
													null, longitude, latitude, null,
													-1, null, null, null, 0));

									Log.d(TAG, "  -> Location set (attr): " + latitude + ", " + longitude);
								}
							}
						} else {
							Log.w(TAG, "Unknown key type: " + groupKey);
						}
					}
				}

				// The count is set only after every key has been visited, so it includes members
				// added after a memory drop.
				groupData.setCount(groupMemberCount);

				mDataNotifier.notifyGroupDetailsReceived(groupData);

				// now notify contacts only when there are any
				if (groupContacts.size() > 0) {
					mDataNotifier.notifyGroupContactsReceived(groupData,
							groupContacts);
				}
			} catch (OutOfMemoryError e) {
				Log.e(TAG,
						"Out of memory parsing groups. Exception handle attempt.");
				// With memory still limited after the error, the remaining groups are abandoned;
				// otherwise the same group is retried through i--.
				if (memMonitor.isMemoryLimited() == true) {
					Log.d(TAG,
							"Not enough memory was freed to parse even group names.");
					break;
				} else {
					memMonitor.isAvailableMemory();
					i--;
				}

			}
		}

	}
	/**
	 * Does nothing while memory is limited. Otherwise it builds a GroupData holding only the id
	 * and name, announces a description change as a group update, and, when a contact id is
	 * present, sends that contact's details followed by a join (type 0) or leave (type 1) event.
	 */
	void parseGroupUpdate(DataMap map) {
		MemoryMonitor memMonitor = MemoryMonitor.getInstance();

		if (memMonitor.isMemoryLimited() == true) {
			// no possibility to handle change in group - we are out of memory
			return;
		}

		long groupId = map.getValueLong("group-id", -1);

		// An absent "group-id" comes back as -1 and ends the method here.
		if (groupId < 0) {
			Log.w(TAG,
					"handleDataMapGroupUpdate(): Invalid group ID - less than 0.");
			return;
		}

		GroupData targetGroup = new GroupData(groupId, map
				.getValueString("name"));

		String groupDes = map.getValueString("desc");

		if (groupDes != null) {
			targetGroup.setGroupDescription(groupDes);

			mDataNotifier.notifyGroupUpdated(targetGroup);
		}

		// get contact
		long contactId = IDUtil.parseId(map
				.getValueString("contact-id"));
		if (contactId != -1) {
			DataMap contactData = map
					.getValueDataMap("contacts");

			if (contactData != null) {
				// Only the first entry of "contacts" is used; extra entries trigger only a
				// warning.
				DataMap contactInfo = contactData.getValueDataMapAt(0);

				if (contactInfo != null) {
					if (contactData.size() > 1) {
						Log.w(TAG,
								"handleDataMapGroupUpdate(): > 1 contact provided in datamap");
					}

					ContactData targetContact = new ContactData(contactId);

					parseContactUpdate(targetContact, contactInfo);

					Log.d(TAG,
							"handleDataMapGroupUpdate(): Received contact: "
									+ targetContact.getDisplayName());

					mDataNotifier.notifyContactDetailsReceived(targetContact);
				}
			}

			int type = map.getValueInt("type", -1);

			switch (type) {

				case 0: {
					// modify target group info:
					targetGroup.setCount(1);
					mDataNotifier.notifyGroupContactJoined(targetGroup,
							new GroupContactsCollection.GroupContact(contactId));

					break;
				}

				case 1: {
					mDataNotifier.notifyGroupContactLeft(targetGroup, contactId);
					break;
				}

				default: {
					Log.w(TAG,
							"handleDataMapGroupUpdate(): Wrong GROUP_UPDATE type: "
									+ type);
				}
			}
		}
	}
	/**
	 * When "sub-id" is positive, builds and returns the own contact with one relationship and no
	 * unread messages; otherwise it returns null but still processes every section of the map. The
	 * sections are handled in a fixed order, so the contact list is notified before bridges,
	 * invitations and groups.
	 */
	ContactData parseSubProfile(DataMap map, boolean isInSigninState) {
		ContactData contactData = null;

		if (map.getValueLong("sub-id", -1) > 0) {
			contactData = new ContactData(map.getValueLong("sub-id",
					-1));

			contactData.setNumberOfRelationships(1);
			contactData.setNumunreadMessages(0);

			parseContactUpdate(contactData, map);

			DataMap facebook = map.getValueDataMap("user_data.extbridge.pending");
			// The pending key is forwarded only when it is exactly 32 characters long; any other
			// length is ignored.
			if (facebook != null) {
				String key = facebook.getValueString("f_req");
				if (key != null && key.length() == 32) {
					mDataNotifier.notifyFacebookKeyReceived(key);
				}
			}
		}

		DataMap map_data = map.getValueDataMap("contacts");

		if (map_data != null) {

			DataMap blocked_contacts = map
					.getValueDataMap("blocked");

			// Bridge id -1 makes these contacts bridgeless and suppresses the
			// bridge-contacts-received notice.
			parseContactsList(map_data, -1, blocked_contacts, isInSigninState);
		}

		map_data = map.getValueDataMap("bridge");

		if (map_data != null) {
			Vector bridges = parseBridge(map_data);

			for (int i = 0; i < bridges.size(); i++) {
				mDataNotifier.notifyBridgeDetailsReceived((Bridge) (bridges
						.elementAt(i)));
			}
		}

		map_data = map.getValueDataMap("contact_add");

		if (map_data != null) {

			Vector invites = parseContactAdd(map_data);

			if (invites != null) {
				for (int i = 0; i < invites.size(); i++) {
					ContactInvite pair = (ContactInvite) (invites.elementAt(i));

					mDataNotifier.notifyContactInvitationReceived(
							pair.mContact, pair.mMessage);
				}
			}
		}

		map_data = map.getValueDataMap("group_sub");

		if (map_data != null) {

			parseGroupSub(map_data, isInSigninState);
		}

		map_data = map.getValueDataMap("user_acl");

		if (map_data != null) {

			LocationAccessControl acl = parseUserAcl(map_data);

			if (acl != null) {
				mDataNotifier.notifyLocationAccessReceived(acl);
			}
		}

		map_data = map.getValueDataMap("supported_services");

		if (map_data != null) {

			Hashtable supportedBridges = parseSupportedBridges(map_data);

			if (supportedBridges != null) {
				mDataNotifier.notifyListOfSupportedBridgesReceived(supportedBridges);
			}
		}

		return contactData;
	}
	/**
	 * Builds a fresh ContactExtendedProfile and replaces the contact's existing one. Unlike
	 * parseContactUpdate, every field is written even when absent, as -1 for ints and null for
	 * strings and arrays.
	 */
	void parseExtendedProfile(ContactData data, DataMap userDataExt,
			DataMap extAcl) {
		String name1 = userDataExt.getValueString("name1");
		String name2 = userDataExt.getValueString("name2");
		String name3 = userDataExt.getValueString("name3");

		String about = userDataExt
				.getValueString("about");

		int sex = userDataExt.getValueInt("sex", -1);
		int relationStatus = userDataExt.getValueInt(
				"relstatus", -1);
		int after = userDataExt.getValueInt("after", -1);
		int utcOffset = userDataExt.getValueInt("utc_offset",
				-1);

		int dobDay = userDataExt.getValueInt("dob_d", -1);
		int dobMonth = userDataExt.getValueInt("dob_m",
				-1);
		int dobYear = userDataExt
				.getValueInt("dob_y", -1);

		int dobFlag = userDataExt.getValueInt(
				"dob_flags", -1);

		int spokenLang = userDataExt.getValueInt(
				"lang", -1);
		int optOut = userDataExt.getValueInt(
				"optout", -1);

		DataMap urlMap = userDataExt
				.getValueDataMap("urls");
		String[] urls = null;

		if (urlMap != null) {
			// The arrays follow the map's key order, with one slot per entry.
			urls = new String[urlMap.size()];

			for (int i = 0; i < urlMap.size(); i++) {
				urls[i] = urlMap.getValueString(urlMap.getKeyAt(i));
			}
		}

		DataMap tagMap = userDataExt
				.getValueDataMap("tags");
		String[] tags = null;

		if (tagMap != null) {
			tags = new String[tagMap.size()];

			for (int i = 0; i < tagMap.size(); i++) {
				tags[i] = tagMap.getValueString(tagMap.getKeyAt(i));
			}
		}

		DataMap locationMap = userDataExt
				.getValueDataMap("home.loc");

		Location homeLocation = null;

		if (locationMap != null) {
			String locName = locationMap
					.getValueString("name");

			String locCountry = locationMap
					.getValueString("country");

			// Coordinates default to 1000 when absent, yet a home location is still created
			// whenever "home.loc" exists. The name is passed both as the name and as the area
			// argument.
			double locLat = locationMap
					.getValueDouble("lat", 1000);

			double locLon = locationMap
					.getValueDouble("lon", 1000);

			double locAccuracy = locationMap.getValueDouble("accuracy", -1.0);

			homeLocation = new com.melmelia.norverex.model.contact.Location("", locLon,
					locLat, locName, locAccuracy, "", locName, locCountry, 0.0);

		}

		boolean optOutBool = false;

		// Only a value of exactly 1 opts out of search; absent or any other value leaves it false.
		if (optOut == 1) {
			optOutBool = true;
		}

		ContactExtendedProfile extProfile = new ContactExtendedProfile();

		extProfile.setFirstName(name1);
		extProfile.setMiddleName(name2);
		extProfile.setSurname(name3);

		extProfile.setAbout(about);
		extProfile.setUrls(urls);
		extProfile.setTags(tags);

		extProfile.setUtcOffset(utcOffset);
		extProfile.setSex(sex);
		extProfile.setRelationshipStatus(relationStatus);
		extProfile.setAfter(after);

		extProfile.setDateOfBirth(dobDay, dobMonth, dobYear);
		extProfile.setDateOfBirthFlag(dobFlag);
		extProfile.setHomeLocation(homeLocation);
		extProfile.setSpokenLanguage(spokenLang);
		extProfile.setSearchOptOut(optOutBool);

		data.setExtendedProfile(extProfile);
	}
	/**
	 * Returns the icon instead of notifying it. The avatar bytes are taken from the map's last
	 * entry, so the map's order matters; the bridge id is -1 when absent.
	 */
	ContactIcon parseIcon(DataMap map) {
		String userName = map.getValueString("username");

		int bridgeId = map.getValueInt("bridgeid", -1);

		String checksum = map.getValueString("checksum");

		// the avatar payload is the last entry of the map
		byte[] avatarPayload = map.getValueAt(map.size() - 1).toByteArray();

		Log.d(TAG, "handleIconDataMap: Received avatar for '" + userName
				+ "' on bridge " + bridgeId + " containing no. of bytes "
				+ avatarPayload.length + " checksum=" + checksum);

		return new ContactIcon(userName, bridgeId, checksum, avatarPayload);
	}
	/**
	 * Returns null only for a null map. The table is keyed by Long built from each integer key, so
	 * lookups need a Long; a non-numeric key throws NumberFormatException out of the method.
	 */
	Hashtable parseSupportedBridges(DataMap bridges) {
		if (bridges != null) {
			Hashtable supportedBridges = new Hashtable();

			for (int i = 0; i < bridges.size(); i++) {
				int id = Integer.parseInt(bridges.getKeyAt(i));
				DataMap bridge = bridges.getValueDataMapAt(i);

				// parse all params
				String bridgeName = bridge
						.getValueString("service");
				String bridgeDescription = bridge
						.getValueString("desc");
				// Capabilities and avatar dimensions default to 0 when absent.
				int bridgeCapabilities = bridge.getValueInt(
						"capability", 0);

				int avatarWidth = bridge.getValueInt(
						"avatar-width", 0);

				int avatarHeight = bridge.getValueInt(
						"avatar-height", 0);

				String avatarMime = bridge
						.getValueString("avatar-type");

				// The BridgeType constructor receives the height before the width.
				supportedBridges.put(new Long(id),new BridgeType(id, bridgeName, bridgeDescription,
						bridgeCapabilities, avatarHeight,
						avatarWidth, avatarMime));

			}
			return supportedBridges;
		}
		return null;
	}
	/**
	 * Returns null when the map has no "loc" section; otherwise the "a" value, defaulting to 14,
	 * sets the access level.
	 */
	LocationAccessControl parseUserAcl(DataMap acl) {
		LocationAccessControl access;
		DataMap loc = acl.getValueDataMap("loc");
		if (loc == null) {
			access = null;
		} else {
			int a = loc.getValueInt("a", 14);
			access = new LocationAccessControl(a);
		}
		return access;
	}
	/**
	 * A null map leaves the contact's location untouched, and an empty map clears it. When either
	 * coordinate is missing, a location is still stored, with 1000 for both coordinates and -1
	 * accuracy, so its name, area and country survive.
	 */
	void parseUserLocation(ContactData data, DataMap loc) {
		if(loc != null) {
			if(loc.isEmpty()){
				data.setLocation(null);
			} else {
				
				// The coordinates are first read as strings only to test that they are present;
				// the values themselves are read below with getValueDouble.
				String lonStr = loc.getValueString("lon");
				 
				String latStr = loc.getValueString("lat");
				
				if(lonStr != null && latStr != null) {
					Location location = new Location (
							loc.getValueString("src"),
							loc.getValueDouble("lon", 1000),
							loc.getValueDouble("lat",1000),
							loc.getValueString("name"),
							loc.getValueDouble("accuracy", -1),
							loc.getValueString("localname"),
							loc.getValueString("area"),
							loc.getValueString("country"),
							loc.getValueDouble("time", -1)
					);
					data.setLocation(location);
				} else {
					 Location location = new Location (
							 loc.getValueString("src"),
							 1000,
							 1000,
							 loc.getValueString("name"),
							 -1,
							 loc.getValueString("localname"),
							 loc.getValueString("area"),
							 loc.getValueString("country"),
							 loc.getValueDouble("time", -1)
					 );
					 data.setLocation(location);
				}
				
			}
		}
	}
	/**
	 * This must be called before any parse method that notifies.
	 */
	public void setDataNotifier(DataNotifier d) {
		mDataNotifier = d;
	}

	/*
	 * --------------------------------------------------------------------------
	 * --------------- inner classes, etc.
	 * --------------------------------------------------------
	 * ---------------------------------------
	 */

	class ContactIcon {
		final String mUserName;

		final String mChecksum;

		/**
		 * The constructor stores the given array reference itself, so later changes to that array
		 * show here.
		 */
		final byte[] mAvatarPayload;

		final int mBridgeId;

		public ContactIcon(String username, int bridgeId, String checksum,
				byte[] payload) {
			mUserName = username;
			mChecksum = checksum;
			mAvatarPayload = payload;
			mBridgeId = bridgeId;
		}
	}

	class ContactInvite {
		/**
		 * Pairs an invited contact with the optional invitation text, which is null when the entry
		 * had no "mesg".
		 */
		final ContactData mContact;

		final String mMessage;

		public ContactInvite(ContactData contactData, String message) {
			mContact = contactData;
			mMessage = message;
		}
	}

}
