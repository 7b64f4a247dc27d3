/*
 * Models the app's single current entity: it is parsed from a JSON payload with Gson, persisted
 * with ORMLite, and cached in one static field. The fetch path obtains an EntityData, stores its
 * translations, derives the language list, then upserts the entity row and replaces the contact,
 * facility, service and request tables. It then swaps the static cache and posts an EventBus event
 * when the visual fingerprint has changed. onFromJson must run on freshly parsed data before
 * storing, because it copies the nested application settings into flat columns and sets
 * back-references on the child rows. Locations and group members are held as JSON strings in
 * columns and parsed lazily into a three-level location tree and a member list.
 */
package pt.beware.wdaa.services;

import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import bolts.Continuation;
import bolts.Task;

import com.renleren.common.BaseDatabase;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.JSONDeserializable;
import com.renleren.common.utils.ListUtils;
import com.renleren.common.utils.LocalizationUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.NetworkingUtils;
import com.renleren.common.utils.ResourceUtils;
import com.renleren.common.utils.TaskUtils;
import com.renleren.common.utils.UnitUtils;
import com.renleren.common.utils.UrlUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.table.DatabaseTable;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;
import org.apache.commons.lang3.StringUtils;

import pt.beware.RouteCore.NearByPoint;
import pt.beware.RouteCore.Sync.MySightApi2;
import pt.beware.common.Localization;
import pt.beware.common.TranslationsJSON;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.entity.EntityMember;
import pt.beware.wdaa.old_stuff.MultimediaDownloader;

/**
 * One row per entity. storeEntity deletes every other row, so after a store the table holds a
 * single row, and getEntity reads its first row.
 */
@DatabaseTable(tableName = "entity")
public class Entity extends BaseDaoEnabled implements Comparable<Entity> {
	public static final String FETCH_ENTITY = "Fetch Entity";
	protected static final String TABLE_NAME = "entity";
	private static final String TAG = CodeUtils.getTag(Entity.class);
	/**
	 * Process-wide cache of the current entity. getEntity fills it lazily from the database,
	 * fetchEntity and getEntityV2 replace it, and clear empties it. The static Location helpers
	 * dereference it directly, so it must already be loaded before they are called.
	 */
	private static Entity entity;
	private static boolean offlineAllowed = true;

	// region Inner Classes
	public static class EntityData implements JSONDeserializable {
		public Entity entity;
		public TranslationsJSON translations;

		@Override public void afterDeserialization() {
			entity.onFromJson();
		}
	}

	@DatabaseTable(tableName = "contact")
	public static class Contact extends BaseDaoEnabled implements JSONDeserializable {
		/**
		 * Not a column, so it is present only on freshly parsed objects. It is null after
		 * flattening and on rows loaded from the database.
		 */
		ContactType contactType;
		@DatabaseField String nameCode;
		@DatabaseField String multimedia;
		@DatabaseField Type type;
		@DatabaseField @Nullable String contact;
		@DatabaseField(id = true) int id;
		/**
		 * Marked transient so Gson neither reads nor writes the back-reference. ORMLite still
		 * stores it as the foreign id column.
		 */
		@DatabaseField(foreign = true) transient Entity entity;
		@DatabaseField String refCode;

		public String getMultimedia() {
			return multimedia;
		}

		public Type getType() {
			return type;
		}

		public String getRefCode() {
			return refCode;
		}

		public String getName() {
			return Localization.t(nameCode);
		}

		/**
		 * Social and Review values are shortened for display. Every other type returns the stored
		 * text unchanged.
		 */
		public @Nullable String getContact() {
			switch (type) {
				case Social:
				case Review:
					return UrlUtils.simplifyUrlForDisplay(contact);
			}
			return contact;
		}

		public @Nullable String getURL() {
			switch (type) {
				case Coordinates:
					return UrlUtils.Coordinates.urlForCoordinates(getEntity().getName(), contact);
				case Email:
					return UrlUtils.urlForEmail(contact);
				case Phone:
					return UrlUtils.urlForTel(contact);
				default:
					return (contact != null && contact.startsWith("http")) ? contact : null;
			}
		}

		/**
		 * The whole body is guarded by contactType, which is nulled at the end. saveContacts calls
		 * this hook and store calls it again, so the second call does nothing and the earlier
		 * result is not overwritten.
		 */
		@Override public void afterDeserialization() {
			if (contactType != null) {
				nameCode = contactType.nameCode;
				multimedia = contactType.multimedia;
				// The flags are checked in a fixed order: review, then social, address,
				// coordinates. A contact flagged both review and social becomes Review, and one
				// with no flags becomes Other.
				type = contactType.isReview ? Type.Review : contactType.isSocial ? Type.Social : contactType.isAddress ? Type.Address : contactType.isCoordinates ? Type.Coordinates : Type.Other;
				contact = contact != null ? contact.trim() : null;
				if (type == Type.Coordinates) {
					// Commas become dots first, then each number is cut to at most six decimals
					// and the "||" separator becomes a comma. For example,
					// "38,72231234||-9,13931234" becomes "38.72231234||-9.13931234" and then
					// "38.722312,-9.139312". getLocation later splits this on the comma.
					contact = contact != null ? contact.replace(",", ".").replaceAll("([-\\d]+\\.\\d{1,6})\\d*\\|\\|([-\\d]+\\.\\d{1,6})\\d*", "$1,$2") : null; // fix lat,lon to have '.' decimal point and no "||"
				} else if (type == Type.Other) {
					if ("BookingMail".equals(contactType.refCode))
						type = Type.BookingMail;
					else if ("EMAIL".equals(contactType.refCode)) {
						type = Type.Email;
					} else if ("TELEPHONE".equals(contactType.refCode)) {
						type = Type.Phone;
					} else if (contact != null && contact.matches("[^@]*@[^@]+\\.[^@]+")) {
						type = Type.Email;
					} else if (contact != null && contact.matches("[0-9 .()+]+")) {
						type = Type.Phone;
					}
				}
				refCode = contactType.refCode;

				// Bare social handles without an http prefix are turned into profile URLs for the
				// Instagram and Twitter refCodes. Handles with any other refCode are kept as they
				// are.
				if (contact != null && type == Type.Social && !contact.startsWith("http") && refCode != null) {
					switch (refCode) {
						case "ISTAGRAM":
						case "INSTAGRAM":
							contact = UrlUtils.Instagram.getUserUrl(contact);
							break;
						case "TWITTER":
							contact = UrlUtils.Twitter.getUserUrl(contact);
							break;
					}
				}

				contactType = null;
			}
		}

		@Override public String toString() {
			return "Entity.Contact(" + getContact() + ", " + getType() + ")";
		}

		/**
		 * Stored as a column through ORMLite's default enum handling, which writes the constant's
		 * name. Renaming a constant leaves existing rows that still hold the old name.
		 */
		public enum Type {Social, Address, Coordinates, Email, Phone, Review, Other, BookingMail}

		private static class ContactType {
			String nameCode;
			String multimedia;
			boolean isReview;
			boolean isSocial;
			boolean isAddress;
			boolean isCoordinates;
			String refCode;
		}
	}

	@DatabaseTable(tableName = "facilities")
	public static class Facility extends BaseDaoEnabled {
		@DatabaseField String nameCode;
		@DatabaseField String descriptionCode;
		@DatabaseField String multimedia;
		@DatabaseField @Nullable String link;
		@DatabaseField String multimediaFacility;
		@DatabaseField(id = true) int id;
		@DatabaseField(foreign = true) Entity entity;

		public String getName() {
			return Localization.t(nameCode);
		}

		public @Nullable String getDescription() {
			return descriptionCode != null ? Localization.t(descriptionCode) : null;
		}

		public String getIconURL() {
			return multimedia;
		}

		/**
		 * Distinct from the icon: multimedia is the icon and multimediaFacility is the separate
		 * media URL.
		 */
		public @Nullable String getMultimediaURL() {
			return multimediaFacility;
		}

		/** Makes sure to only return a valid http(s) URL. */
		public @Nullable String getLink() {
			return UrlUtils.filterHttp(link);
		}

		@Override public String toString() {
			return "Entity.Facility(id=" + id + ")";
		}
	}

	@DatabaseTable(tableName = "services")
	public static class Service extends BaseDaoEnabled {
		@DatabaseField String summaryCode;
		@DatabaseField String descriptionCode;
		@DatabaseField @Nullable String multimedia;
		@DatabaseField(id = true) int id;
		@DatabaseField(foreign = true) transient Entity entity;

		public @Nullable String getMultimedia() {
			return multimedia;
		}

		public String getSummary() {
			return Localization.t(summaryCode);
		}

		public String getDescription() {
			return Localization.t(descriptionCode);
		}

		@Override public String toString() {
			return "Entity.Service(id=" + id + ")";
		}
	}

	@DatabaseTable(tableName = "EntityRequests")
	public static class EntityRequest extends BaseDaoEnabled {
		@DatabaseField int requestTypeId;
		@DatabaseField String email;
		@DatabaseField int mobileApplicationId;
		@DatabaseField String requestURL;
		@DatabaseField String timeChange;
        @DatabaseField(generatedId = true) Integer id;
        @DatabaseField(foreign = true) public Entity entity;

        public Integer getId() {
            return id;
        }

        public int getRequestTypeId() {
            return requestTypeId;
        }

        public String getEmail() {
            return email;
        }

        public String getRequestURL() {
            return requestURL;
        }

        /**
         * Resolved through the Configuration singleton on every call. It returns null when the id
         * matches no configured type.
         */
        public @Nullable Configuration.RequestType getRequestType() {
            return Configuration.getConfiguration().getRequestTypeById(requestTypeId);
        }

		@Override public String toString() {
			return "Entity.EntityRequest(requestTypeId=" + this.getRequestTypeId() + ")";
		}
	}

	/**
	 * A node in the location tree parsed from locationsJson. Entity.getLocations sets level to 0,
	 * 1 or 2 for the three tiers, and it stays -1 otherwise.
	 */
	public static class Location implements Comparable<Location> {
		public int id;
		public String nameCode;
		@Nullable public ArrayList<Location> locations;
		public int level = -1;

		/**
		 * Result of a child lookup. The factories set one list and leave the other null, and the
		 * contains methods report which list was set.
		 */
		public static class ChildrenOfLocation {
			ArrayList<Location> locations;
			ArrayList<EntityMember> members;

			private ChildrenOfLocation(ArrayList<Location> locations, ArrayList<EntityMember> members) {
				this.locations = locations;
				this.members = members;
			}

			static ChildrenOfLocation withLocations(ArrayList<Location> locations) {
				return new ChildrenOfLocation(locations, null);
			}

			static ChildrenOfLocation withMembers(ArrayList<EntityMember> members) {
				return new ChildrenOfLocation(null, members);
			}

			public boolean containsLocations() {return locations != null;}

			public boolean containsMembers() {return members != null;}

			public ArrayList<Location> getLocations() {
				return locations;
			}

			public ArrayList<EntityMember> getMembers() {
				return members;
			}
		}

		/**
		 * Memo for getChildren. Being transient, it is skipped when Gson serializes the tree back
		 * into locationsJson.
		 */
		private transient ChildrenOfLocation children;

		@NonNull
		public ChildrenOfLocation getChildren() {
			if (children == null) children = computeChildren();
			return children;
		}

		/**
		 * Level 2 always yields members. At level 0, countries shown gives the direct children,
		 * and otherwise cities shown gives every descendant from getAllSubLocations. At any other
		 * level, including the unset -1, cities shown gives the direct children. Every remaining
		 * case falls through to the members of this subtree.
		 */
		@NonNull private ChildrenOfLocation computeChildren() {
			if (level != 2) {
				Entity entity = getEntity();
				boolean countriesShown = entity.showCountries();
				boolean citiesShown = entity.showCities();
				if (level + 1 == 1) {
					if (countriesShown) return ChildrenOfLocation.withLocations(locations);
					else if (citiesShown) return ChildrenOfLocation.withLocations(getAllSubLocations());
					// else level == 2;
				} else { // level + 1 == 2. There might be member in the location.
					if (citiesShown) return ChildrenOfLocation.withLocations(locations);
				}
			}
			return ChildrenOfLocation.withMembers(getMembers());
		}

		/**
		 * -1 marks "not counted yet". The count is computed once and is not refreshed if the
		 * members change later.
		 */
		private transient int entityCount = -1;

		@Override public String toString() {
			return "EntityLocation:" + level + "," + getName() + "," + locations;
		}

		/**
		 * Builds a debug line such as "1/12:Name [A B ]" from the level, the id, getName2 and the
		 * children's getName2 values.
		 */
		public String toSimpleString() {
			String str = "";
			str += level + "/" + id + ":" + getName2() + " [";
			if (locations != null)
				for (Location l : locations) {
					str += l.getName2() + " ";
				}
			str += "]";
			return str;
		}

		public int getEntityCount() {
			if (entityCount == -1) entityCount = getMembers().size();
			return entityCount;
		}

		/**
		 * Depth-first search: each child is tested, then its subtree, before moving to the next
		 * sibling. Returns null when nothing matches.
		 */
		@Nullable private Location findLocationId(int id) {
			if (locations != null) {
				for (Location l : locations) {
					if (l.id == id) return l;
					l = l.findLocationId(id);
					if (l != null) return l;
				}
			}
			return null;
		}


		/**
		 * Ids of zero or below return null without searching. Otherwise it searches from the roots
		 * of the static entity's tree, which must be loaded.
		 */
		public static @Nullable Location getLocation(int id) {
			if (id <= 0) return null;
			List<Location> locations = Entity.entity.getLocations();
			if (locations != null)
				for (Location l : locations) {
					if (l.id == id) return l;
					l = l.findLocationId(id);
					if (l != null) return l;
				}
			return null;
		}

		/**
		 * Level 0 returns the root list itself, not a copy. Level 1 flattens the roots' children,
		 * and any other value (2 or 5 alike) flattens the grandchildren. With no locations, every
		 * level gives an empty list.
		 */
		public static List<Location> getAllAtLevel(int level) {
			List<Location> continents = Entity.entity.getLocations();

			if (continents == null) continents = new ArrayList<>();
			else if (level != 0) {
				ArrayList<Location> countries = new ArrayList<>();
				for (Location c : continents) if (c.locations != null) countries.addAll(c.locations);
				if (level == 1) return countries;
				else {
					ArrayList<Location> cities = new ArrayList<>();
					for (Location c : countries) if (c.locations != null) cities.addAll(c.locations);
					return cities;
				}
			}
			return continents;
		}

		public String getName() {
			return Localization.tf(nameCode);
		}

		public String getName2() {
			return Localization.tOtherLangs(nameCode);
		}

		/**
		 * Collects this node's id and all descendant ids, then keeps the entity members whose
		 * locationId is among them. This needs a group entity, because getEntityMembers throws
		 * when no members are stored.
		 */
		public ArrayList<EntityMember> getMembers() {
			ArrayList<Integer> ids = getChildrenIds();

			ArrayList<EntityMember> list = new ArrayList<>();
			for (EntityMember member : getEntity().getEntityMembers()) {
				if (ids.contains(member.locationId)) list.add(member);
			}
			return list;
		}

		/**
		 * The list starts with this node's own id, so members placed directly on it are included.
		 */
		private ArrayList<Integer> getChildrenIds() {
			ArrayList<Integer> ids = ListUtils.list(new Integer[]{id});
			getChildrenIds(locations, ids);
			return ids;
		}

		private void getChildrenIds(@Nullable ArrayList<Location> locations, ArrayList<Integer> ids) {
			if (locations == null) return;
			for (Location l : locations) {
				ids.add(l.id);
				if (l.locations != null) getChildrenIds(l.locations, ids);
			}
		}

		/**
		 * Ordered by getName2 using String.compareTo, so the order is case-sensitive and depends
		 * on the loaded translations.
		 */
		@Override public int compareTo(@NonNull Location l) {
			return getName2().compareTo(l.getName2());
		}

		public int getId() {
			return id;
		}

		/**
		 * Direct children come first, then each child's descendants are appended in turn. For A
		 * with children B (holding C) and D, the result is [B, D, C].
		 */
		public ArrayList<Location> getAllSubLocations() {
			ArrayList<Location> l;
			if (locations != null) {
				l = new ArrayList<>(locations);
				for (Location l1 : locations) {
					l.addAll(l1.getAllSubLocations());
				}
			} else {
				l = new ArrayList<>();
			}
			return l;
		}
	}

	/**
	 * Gson-only view of the "application" object, never stored itself. onFromJson copies it into
	 * Entity's columns. The implicit constructor keeps the true defaults of hasFacilities and
	 * hasNearBy when the JSON omits those keys.
	 */
	@SuppressWarnings("unused") private static class EntityApplication {
		int id;
		String measurementSystem;
		boolean isCalendar;
		String multimediaBackground;
		String HexBackground;
		String HexInactive;
		String HexMain;
		String HexMainText;
		String HexSecondary;
		String HexSubtitle;
		boolean hasInAppConcierge;
		public boolean hasInAppRequests;
		/**
		 * The JSON key requestTypes is read straight into EntityRequest objects.
		 * saveEntityRequests later stores them.
		 */
		@SerializedName("requestTypes") ArrayList<EntityRequest> entityRequests;
		boolean isWhiteLabel;
		String whiteLabel;
		boolean hasMeteo;
		boolean hasEvents;
		String eventLabel;
		int entityTypeId;
		boolean isNearbyInHome;
        String experiencesurl;


        boolean hasFacilities = true;
		String facilitiesLabel;

		boolean hasPointsOfInterest;
		String poilabel;

		boolean hasRoutes;
		String routeslabel;

		boolean hasSettings;
		String settingsLabel;
		boolean hasNearBy = true;
		String nearByLabel;
		int idgame = 0;

		boolean showContinents;
		boolean showCountries;
		boolean showCities;
	}

	public enum Options {
		EVENTS, FACILITIES, POINTS_INTEREST, BOOKING, SETTINGS, GAME, ROUTES
	}
	// endregion

	//region Serialized elements
	// ==================================================================================================================
	@DatabaseField(id = true) int id;
	@DatabaseField String nameCode;
	@DatabaseField String shortNameCode;
	@DatabaseField String descriptionCode;
	@DatabaseField String multimediaBackground;
	@DatabaseField String logoSC;
	@DatabaseField String logoBC;
	/**
	 * These color columns hold packed color ints. onFromJson produces them by parsing the
	 * application's color strings.
	 */
	@DatabaseField int HexInactive;
	@DatabaseField int HexMain;
	@DatabaseField int HexBackground;
	@DatabaseField int HexSubtitle;
	@DatabaseField int HexSecondary;
	@DatabaseField int HexMainText;
	/**
	 * The list is stored as one serialized blob column instead of a child table.
	 */
	@DatabaseField(dataType = DataType.SERIALIZABLE)
	private ArrayList<String> multimedias;

	/**
	 * Gson fills this from "groupmembers", but it is not a column. It is persisted through
	 * entityMembersStr, whose useGetSet makes ORMLite go through getEntityMembersStr and
	 * setEntityMembersStr.
	 */
	@SerializedName("groupmembers")
	private ArrayList<EntityMember> entityMembers;
	@DatabaseField(canBeNull = true, useGetSet = true)
	private String entityMembersStr;
	/**
	 * Comma-separated language codes, set while fetching. getLanguages splits them.
	 */
	@DatabaseField String languages;
	@DatabaseField int applicationId;
	@DatabaseField private int entityTypeId;
	@DatabaseField private boolean hasInDestinationAppRequests;
	@DatabaseField private boolean hasInDestinationAppConcierge;

	@DatabaseField @Nullable String label;
	@DatabaseField @Nullable String settingsLabelCode;
	@DatabaseField @Nullable String facilitiesLabelCode;
	@DatabaseField @Nullable String poiLabelCode;
	@DatabaseField @Nullable String routesLabelCode;
	@DatabaseField @Nullable String nearByLabelCode;
	@DatabaseField @Nullable String eventLabelCode;
	@DatabaseField private boolean hasInAppRequests;
	@DatabaseField private boolean hasInAppConcierge;
	@DatabaseField private int gameId = 0;
	@DatabaseField int appId;
	@DatabaseField private boolean isNearbyInHome;

	// EntityApplication
	@DatabaseField public boolean isCalendar;
	@DatabaseField @Nullable String measurementSystem;
	/**
	 * Persisted form of locations. Because of useGetSet, ORMLite calls getLocationsJson when
	 * writing and setLocationsJson when loading.
	 */
	@DatabaseField(useGetSet = true) String locationsJson;

	private EnumSet<Options> mOptions;
	/**
	 * Chosen at runtime through setLocationNameCode. fetchEntity carries it over to the new entity
	 * so a refetch does not erase it.
	 */
	@DatabaseField private String locationNameCode;
	@DatabaseField boolean showContinents;
	@DatabaseField boolean showCountries;
	@DatabaseField boolean showCities;

	/**
	 * These flags default to true. onFromJson overwrites them whenever an application object was
	 * parsed.
	 */
	@DatabaseField boolean showMeteo = true;
	@DatabaseField boolean showEvents = true;
	@DatabaseField boolean showFacilities = true;
	@DatabaseField boolean showPointsOfInterest = true;
	@DatabaseField boolean showRoutes = true;
	@DatabaseField boolean showNearBy = true;
	@DatabaseField boolean showSettings;
	@DatabaseField @Nullable String experiencesUrl;

	/**
	 * Built once from getLanguages, marked for region display, and sorted. clearCache discards it.
	 */
	public ArrayList<LocalizationUtils.Lang> getLangs() {
		if (langsCache == null) {
			String[] langs = getLanguages();
			langsCache = new ArrayList<>(langs.length);
			for (String s : langs) {
				langsCache.add(new LocalizationUtils.Lang(s));
			}
			LocalizationUtils.Lang.setShowRegions(langsCache);
			Collections.sort(langsCache);
		}
		return langsCache;
	}

	/**
	 * A payload fetched ahead of time. The next fetchEntity uses it instead of calling the API and
	 * clears it, so it serves a single fetch.
	 */
	private static EntityData fetchCache;

	public static void setFetchCache(EntityData fetchCache) {
		Entity.fetchCache = fetchCache;
	}

	public static EntityData getFetchCache() {
		return fetchCache;
	}

	/**
	 * A JSON string column that mirrors contentLevels_list. onFromJson writes it and
	 * getContentLevels parses it lazily.
	 */
	@SerializedName("_contentLevels") @DatabaseField private String contentLevels;
	@SerializedName("contentLevels") private ArrayList<Integer> contentLevels_list;
	/**
	 * True only when destination requests are enabled, the app is B2B or the configuration allows
	 * in-app requests, and at least one request row exists.
	 */
	public boolean canShowRequests() {
		boolean hasID = Registry.isB2B() || Configuration.getConfiguration().hasInAppRequests();
		return !hasInDestinationAppRequests() || !hasID || getEntityRequests().isEmpty() ? false : true;
	}

	public ArrayList<String>		getMultimedias() { return multimedias; }
	public boolean canShowMeteo() { return showMeteo; }
	/**
	 * Also requires at least one nearby point, so the flag alone does not show the section.
	 */
	public boolean canShowNearBy() { return showNearBy && NearByPoint.count() > 0; }
	/**
	 * Checks the static entity's facilities, not this instance's.
	 */
	public boolean canFacilities() { return showFacilities && CollectionUtils.isNotEmpty(getEntity().facilities); }
	/**
	 * Parsed lazily from entityMembersStr. Throws "Not a group." when neither a list nor a string
	 * is stored, and isGroup calls this too.
	 */
	public @NonNull List<EntityMember> getEntityMembers() {
		if (entityMembers == null) {
			if (getEntityMembersStr() == null)
				throw new RuntimeException("Not a group.");

			entityMembers = new Gson().fromJson(getEntityMembersStr(), new TypeToken<ArrayList<EntityMember>>() {}.getType());
			if (entityMembers == null)
				throw new RuntimeException("Not a group.");
		}

		return entityMembers;
	}

	public @Nullable String getExperiencesUrl() {return experiencesUrl;}

	public boolean isExperiences() {return experiencesUrl != null;}

	/**
	 * Serializes the parsed tree only when no string is held yet, so a string that is already set
	 * is returned as it is.
	 */
	public @Nullable String getLocationsJson() {
		if (locationsJson == null && locations != null) {
			locationsJson = new Gson().toJson(locations);
		}
		return locationsJson;
	}

	/**
	 * Dropping the parsed tree makes the next getLocations reparse from the new string.
	 */
	public void setLocationsJson(String locationsJson) {
		this.locationsJson = locationsJson;
		locations = null;
	}

	List<Location> locations;
	/**
	 * Parsed once and cached. The three tiers get levels 0, 1 and 2, and any deeper nodes keep -1.
	 */
	private @Nullable List<Location> getLocations() {
		if (locations == null && locationsJson != null) {
			locations = new Gson().fromJson(locationsJson, new TypeToken<ArrayList<Location>>() {}.getType());
			for (Location l : locations) {
				l.level = 0;
				if (l.locations != null)
					for (Location l2 : l.locations) {
						l2.level = 1;
						if (l2.locations != null)
							for (Location l3 : l2.locations) {
								l3.level = 2;
							}
					}
			}
		}
		return locations;
	}

	public @Nullable String getEntityMembersStr() {
		if (entityMembersStr == null && entityMembers != null) {
			entityMembersStr = new Gson().toJson(entityMembers);
		}
		return entityMembersStr;
	}

	/**
	 * Unlike locations, members are parsed right away. The string is kept as given.
	 */
	public void setEntityMembersStr(String str) {
		entityMembers = new Gson().fromJson(str, new TypeToken<ArrayList<EntityMember>>() {}.getType());
		entityMembersStr = str;
	}

	/**
	 * Maps levels 0 to 2 to their flags. Any other level is inactive.
	 */
	public boolean isLevelActive(int level) {
		boolean active = false;
		switch (level) {
			case 0: active = showContinents(); break;
			case 1: active = showCountries(); break;
			case 2: active = showCities(); break;
		}
		return active;
	}

	/** Sets the location name code and persists it. */
	public void setLocationNameCode(String nameCode) {
		locationNameCode = nameCode;
		try {
			update();
		} catch (SQLException e) {
			Log.e(TAG, "" + e.getMessage(), e);
		}
	}

	public @Nullable String getLocationName() {
		return locationNameCode == null ? null : Localization.tOtherLangs(locationNameCode);
	}

	// ==================================================================================================================
	//endregion

	private ArrayList<File> multimediaFiles;
	private ArrayList<LocalizationUtils.Lang> langsCache;

	/**
	 * Compares the id, the name key, five of the color columns (HexInactive is left out), the
	 * background and both logos. hashCode hashes the same fields, which keeps the two consistent.
	 */
	@Override public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof Entity)) return false;

		return id == ((Entity) o).id &&
				CodeUtils.equals(nameCode, ((Entity) o).nameCode) &&
				HexMain == ((Entity) o).HexMain &&
				HexBackground == ((Entity) o).HexBackground &&
				HexSecondary == ((Entity) o).HexSecondary &&
				HexMainText == ((Entity) o).HexMainText &&
				HexSubtitle == ((Entity) o).HexSubtitle &&
				CodeUtils.equals(multimediaBackground, ((Entity) o).multimediaBackground) &&
				CodeUtils.equals(logoBC, ((Entity) o).logoBC) &&
				CodeUtils.equals(logoSC, ((Entity) o).logoSC);
	}

	@Override public int hashCode() {
		return CodeUtils.hash(id, nameCode, HexMain, HexBackground, HexSecondary, HexMainText, HexSubtitle, multimediaBackground, logoBC, logoSC);
	}

	/**
	 * Explicit comparisons avoid the overflow that "id - another.id" would hit when the ids are
	 * far apart.
	 */
	@Override public int compareTo(@NonNull Entity another) {
		return id < another.id ? -1 : id == another.id ? 0 : 1;
	}

	/**
	 * A null color uses the default. Color.parseColor throws IllegalArgumentException for strings
	 * it cannot parse.
	 */
	private static int parseColor(String color, String defaultColor) {
		return Color.parseColor(color == null ? defaultColor : color);
	}

	public String getNameCode() { return nameCode; }
	public String getName() { return Localization.t(nameCode); }
	public String getDescription() { return Localization.t(descriptionCode); }

	public int getApplicationId() { return applicationId; }

	public @Nullable String getShortName() { return shortNameCode != null ? Localization.t(shortNameCode) : null; }

	/**
	 * A blank or missing short name falls back to the translation of fallbackKey.
	 */
	public @Nullable String getShortName(String fallbackKey) {
		String name = getShortName();
		if (StringUtils.isBlank(name)) name = Localization.tf(fallbackKey);
		return name;
	}

	public @Nullable String getEventLabel() { return eventLabelCode != null ? Localization.t(eventLabelCode) : null; }
	public @Nullable String getEventLabel(String fallbackKey) { return getLabelOrFallback(getEventLabel(), fallbackKey); }

	/**
	 * Uses the first BookingMail contact in collection order. Returns null when there is none.
	 */
	public @Nullable String getBookingEmail() {
		Contact contact = getContact(Contact.Type.BookingMail);
		return contact != null ? contact.getContact() : null;
	}

	/**
	 * Cached after the first call. Each URL maps to a local path by its last segment.
	 */
	public List<File> getMultimediaFiles() {
		if (multimediaFiles == null) multimediaFiles = convertUrlListToPathList(multimedias != null ? multimedias : new ArrayList<String>());
		return multimediaFiles;
	}

	public String getLogoBC() { return logoBC; }
	public String getLogoSC() { return logoSC; }

	public @Nullable String getLabel() { return label; }
	public @Nullable String getSettingsLabel() { return settingsLabelCode == null ? null : Localization.t(settingsLabelCode); }
	public String getSettingsLabel(String fallbackKey) { return getLabelOrFallback(getSettingsLabel(), fallbackKey); }
	public @Nullable String getNearByLabel() { return nearByLabelCode == null ? null : Localization.t(nearByLabelCode); }
	public String getNearByLabel(String fallbackKey) { return getLabelOrFallback(getNearByLabel(), fallbackKey); }
	public @Nullable String getFacilitiesLabel() { return facilitiesLabelCode == null ? null : Localization.t(facilitiesLabelCode); }

	public String getFacilitiesLabel(String fallbackKey) { return getLabelOrFallback(getFacilitiesLabel(), fallbackKey); }

	/**
	 * Whitespace-only text counts as blank, so "  " falls back to the translated fallbackKey.
	 */
	protected static String getLabelOrFallback(@Nullable String text, @NonNull String fallbackKey) {
		if (StringUtils.isNotBlank(text)) return text;
		return Localization.tf(fallbackKey);
	}

	public int getGameID() {return gameId;}
	/**
	 * gameId comes from application.idgame, which defaults to 0, meaning no game.
	 */
	public boolean canHaveGame() {return gameId > 0;}

	// ==================================================================================================================

	public static Entity getEntity() {
		Log.d("ENTITY: ", "Entity we have" + entity);
		if (entity == null) {
			List<Entity> entities = AppDatabaseHelper.getEntityDao().queryForAll();
			if (entities.isEmpty()) Log.w(TAG, "No entity! Looking for json file.");
			else {
				entity = entities.get(0);
				if (entity == null) Log.w(TAG, "No entity!");
				else UnitUtils.setDefaultSystem(entity.measurementSystem);
			}
		}
		return entity;
	}

	/**
	 * Any failure while loading recreates the entity table and returns null, so the table is empty
	 * afterwards.
	 */
	public static @Nullable Entity getEntityFirstTime() {
		try {
			return getEntity();
		} catch (Exception e) {
			Log.e(TAG, "" + e.getMessage(), e);
			try {
				BaseDatabase.recreateTables(AppDatabaseHelper.getEntityDao().getConnectionSource(), Entity.class);
			} catch (SQLException e1) {
				Log.e(TAG, "" + e1.getMessage(), e1);
			}
			return null;
		}
	}

	/**
	 * Fingerprint of the visual fields, with "" for null. fetchEntity compares the fingerprints
	 * from before and after to decide whether to post a change event.
	 */
	protected static String getEntityData(@Nullable Entity e) {
		return e == null ? "" : "" + e.HexMain + e.HexBackground + e.HexSecondary + e.HexMainText + e.HexSubtitle + e.multimediaBackground + e.logoBC + e.logoSC;
	}

	/**
	 * Removes every row whose id differs from ent's. storeEntity performs the same steps inline.
	 */
	protected static void deleteOthers(Entity ent, RuntimeExceptionDao<Entity, Integer> entityDao) {
		try {
			DeleteBuilder<Entity, Integer> builder = entityDao.deleteBuilder();
			builder.where().ne("id", ent.id);
			builder.delete();
		} catch (SQLException e) {
			Log.e(TAG, "" + e.getMessage(), e);
		}
	}

	/**
	 * The static color getters dereference getEntity(), so they throw NullPointerException when no
	 * entity is stored.
	 */
	public static int getMainColor() { return getEntity().HexMain; }

	public static int getInactiveColor() { return getEntity().HexInactive; }

	public static int getBackgroundColor() { return getEntity().HexBackground; }

	public static int getMainTextColor() { return getEntity().HexMainText; }

	public static int getSecondaryColor() { return getEntity().HexSecondary; }

	public static int getSubtitleColor() { return getEntity().HexSubtitle; }

	public String getMultimediaBackground() { return multimediaBackground; }

	public int getId() { return id; }

	/**
	 * An id of 0 means no id was assigned, so the entity is treated as empty.
	 */
	public boolean isValid() { return id != 0; }

	public boolean isGroup() { return CollectionUtils.isNotEmpty(getEntityMembers()); }

	public boolean showCities() { return showCities; }

	public boolean showContinents() { return showContinents; }

	public boolean showCountries() { return showCountries; }

	public boolean showLocations() { return showContinents || showCountries || showCities; }

	// ==================================================================================================================

	public static void clear() { entity = null; }

	public static Task<Entity> fetchEntity() {
		return fetchEntity(false);
	}

	/** If there is no internet, fetches entity from DB. */
	public static Task<Entity> tryFetchEntity() {
		// When offline, wraps the stored entity in a completed task. Its result is null if nothing
		// is stored.
		if (NetworkingUtils.hasInternet())
			return fetchEntity(false);
		else
			return Task.forResult(getEntity());
	}

	/**
	 * Reports an update only when nothing is cached or the ids differ. Changes to an entity with
	 * the same id are not reported, and a null payload gives false after a toast.
	 */
	public static Task<Boolean> hasEntityUpdate() {
		return API.getEntitySilent().onSuccess(new Continuation<EntityData, Boolean>() {
			@Override public Boolean then(Task<EntityData> task) throws Exception {
				EntityData data = task.getResult();
				if (data == null) {
					Log.w(TAG, "NO ENTITY FROM JSON");
					CodeUtils.toast("NO ENTITY FROM JSON");
					return false;
				} else return entity == null || entity.id != data.entity.id;
			}
		});
	}

	/**
	 * Runs the query off the calling thread. With an empty table, get(0) throws, so the task
	 * faults.
	 */
	public static Task<Entity> getEntityFromDB() {
		Log.d("ENTITY", "GET FROM DB");
		return Task.callInBackground(new Callable<Entity>() {
			@Override public Entity call() throws Exception {
				RuntimeExceptionDao<Entity, Integer> entityDao = AppDatabaseHelper.getEntityDao();
				return entityDao.queryForAll().get(0);

			}
		});
	}

	/**
	 * Another fetch pipeline. It stores translations without a connection tag and builds languages
	 * through parseTranslations. It posts no change event. Media are downloaded after storeEntity
	 * because the loops read the foreign collections that refresh fills.
	 */
	public static Task<Entity> getEntityV2() {
		return API.getEntity().onSuccess(new Continuation<EntityData, Entity>() {
			@Override public Entity then(Task<EntityData> task) throws Exception {
				Log.d("ENTITY", "GOT ENTITY FROM SERVER");
				EntityData entityData = task.getResult();
				Entity ent = entityData.entity;
				entityData.translations.store();
				UnitUtils.setDefaultSystem(ent.measurementSystem);
				parseTranslations(ent, entityData);
				storeEntity(ent);
				entity = ent;
				ent.downloadMultimedias();
				Log.d("ENTITY", "FINISHED PROCESSING ENTITY");
				return ent;
			}
		});
	}

	/**
	 * The entity row is upserted before the child tables are replaced, so the children's foreign
	 * ids point at an existing row. The final refresh loads the foreign collections from the
	 * database.
	 */
	private static void storeEntity(Entity ent) {
		Log.d("ENTITY", "STORE ENTITY");
		RuntimeExceptionDao<Entity, Integer> entityDao = AppDatabaseHelper.getEntityDao();
		entityDao.createOrUpdate(ent);
		try {
			DeleteBuilder<Entity, Integer> builder = entityDao.deleteBuilder();
			builder.where().ne("id", ent.id);
			builder.delete();
		} catch (SQLException e) {
			Log.e(TAG, "" + e.getMessage(), e);
		}
		ent.saveContacts();
		ent.saveFacilities();
		ent.saveServices();
		ent.saveEntityRequests();
		entityDao.refresh(ent);
	}

	/**
	 * Appends every language whose map contains the entity's name key. With "en" and "pt" both
	 * translating it, an empty languages field becomes "en,pt", in the map's iteration order.
	 */
	private static void parseTranslations(Entity ent, EntityData entityData) {
		Log.d("ENTITY", "PARSE TRANSLATIONS");
		Log.d("ENTITY", "ENTITY DATA: " + String.valueOf(entityData.translations));
		for (Map.Entry<String, HashMap<String, String>> entry : entityData.translations.entrySet()) {
			Log.d("ENTITY", "Key: " + entry.getKey() + " value: " + String.valueOf(entry.getValue()));
			if (entry.getValue().containsKey(ent.getNameCode())) {
				if (StringUtils.isBlank(ent.languages)) {
					ent.languages = entry.getKey();
				} else {
					ent.languages = ent.languages + "," + entry.getKey();
				}
			}
		}
		Log.d("ENTITY", "LANGUAGES: " + ent.languages);
	}

	/**
	 * loadLocal selects API.loadEntity instead of API.getEntity, and a pending fetchCache
	 * overrides both.
	 */
	public static Task<Entity> fetchEntity(boolean loadLocal) {
		// If the table was emptied while an entity is still cached, the cache is dropped so the
		// fingerprint below starts from "".
		if (AppDatabaseHelper.getEntityDao().countOf() <= 0 && entity != null) {
			entity = null;
		}
		final String existingData = getEntityData(entity);

		Task<EntityData> task;
		if (fetchCache != null) {
			task = Task.forResult(fetchCache);
			fetchCache = null;
		} else
			task = loadLocal ? API.loadEntity() : API.getEntity();

		return task.onSuccess(new Continuation<EntityData, Entity>() {
			@Override public Entity then(Task<EntityData> task) throws Exception {
				EntityData entityData = task.getResult();
				if (entityData == null) {
					CodeUtils.toast("NO ENTITY FROM JSON");
					throw new RuntimeException("NO ENTITY FROM JSON");
				}

				Entity ent = entityData.entity;

				// Translations stored for this connection tag are removed before the new ones are
				// stored, so keys that were dropped do not linger.
				Localization.deleteTranslationsForConnection(TAG);
				entityData.translations.store(TAG);
				// Only languages that translate the entity's name are kept, and their codes are
				// joined into the comma-separated languages column.
				entityData.translations.retainLanguagesThatTranslateKey(ent.getNameCode());
				ent.languages = StringUtils.join(entityData.translations.keySet(), ",");

				if (ent.languages == null) {
					ent.languages = "";
					Log.w(TAG, "Entity " + ent.id + " has no translations for name " + ent.getNameCode());
				} else {
					Log.i(TAG, "Languages for entity: " + ent.languages);
				}
				// The application id comes from the MySightApi2 singleton, not from the payload.
				ent.applicationId = MySightApi2.Get().getAppId();

				// Protect from erasing manually inserted values
				if (entity != null && entity.locationNameCode != null) {
					ent.locationNameCode = entity.locationNameCode;
				}

				storeEntity(ent);
				entity = ent;
				UnitUtils.setDefaultSystem(entity.measurementSystem);
				// The event is posted only when a visual field changed. For example, a new logo
				// changes the fingerprint, while a new description does not.
				if (!existingData.equals(getEntityData(entity))) {
					EventBus.getDefault().post(entity);
				}

				Log.put("Entity", entity.toString());

				return entity;
			}
		}).continueWith(new Continuation<Entity, Entity>() {
			@Override public Entity then(Task<Entity> task) throws Exception {
				if (TaskUtils.hasErrors(TAG, "Error requesting Entity", task)) throw task.getError();
				return task.getResult();
			}
		});
	}

	/**
	 * Picks the highest tier that is shown: continents give 0, then countries give 1, and
	 * otherwise 2. getAllAtLevel reads the static entity, not the argument.
	 */
	@NonNull public static ArrayList<Location> getLocations(Entity entity) {
		boolean continents = entity.showContinents();
		boolean countries = entity.showCountries();
		int level = continents ? 0 : countries ? 1 : 2;
		List<Location> allAtLevel = Location.getAllAtLevel(level);
		return cleanAndSortLocations(allAtLevel);
	}

	/**
	 * Works on a copy, drops locations with no members, and sorts by getName2. getEntityCount
	 * needs a group entity.
	 */
	public static ArrayList<Location> cleanAndSortLocations(List<Location> allAtLevel) {
		ArrayList<Location> sorted = new ArrayList<>(allAtLevel);
		for (Iterator<Location> it = sorted.iterator(); it.hasNext(); ) {
			if (it.next().getEntityCount() == 0) it.remove();
		}
		Collections.sort(sorted);
		return sorted;
	}

	public boolean hasRequests() {
		return CollectionUtils.isNotEmpty(getEntityRequests());
	}

	/**
	 * Returns a fresh copy of the foreign collection, and an empty list when it is null, so
	 * callers can modify the result freely.
	 */
	public @NonNull ArrayList<EntityRequest> getEntityRequests() {
		return entityRequests == null ? new ArrayList<EntityRequest>() : new ArrayList<>(entityRequests);
	}
	public boolean hasInAppConcierge() { return hasInAppConcierge; }

	public boolean hasInAppDestinationConcierge() {
		return hasInDestinationAppConcierge;
	}

	public boolean hasInDestinationAppRequests() { return hasInDestinationAppRequests; }

	// region Parsing
	// ==================================================================================================================

	/** Converts a list of URLs to a list of local file paths. */
	protected static ArrayList<File> convertUrlListToPathList(ArrayList<String> urlList) {
		ArrayList<File> newList = new ArrayList<>();
		for (String multimedia : urlList) {
			newList.add(ResourceUtils.getFullPath(NetworkingUtils.getLastSegmentOfURL(multimedia)));
		}
		return newList;
	}

	// ==================================================================================================================
	// endregion

	public void onFromJson() {
		// Stores the parsed tree as a string so the useGetSet column is written.
		if (locations != null) locationsJson = new Gson().toJson(locations);

		if (application != null) {
			appId = application.id;
			HexBackground = parseColor(application.HexBackground, "#242325");
			HexInactive = parseColor(application.HexInactive, "#FFFFFF");
			HexMain = parseColor(application.HexMain, "#EB645B");
			HexMainText = parseColor(application.HexMainText, "#808080");
			HexSecondary = parseColor(application.HexSecondary, "#FFFFFF");
			HexSubtitle = parseColor(application.HexSubtitle, "#878585");
			hasInAppConcierge = application.hasInAppConcierge;
			hasInAppRequests = application.hasInAppRequests;
			isCalendar = application.isCalendar;
			multimediaBackground = application.multimediaBackground;
			if (contentLevels_list != null)
				contentLevels = new Gson().toJson(contentLevels_list);

			// The back-references let ORMLite write each child's foreign entity id when the child
			// is created.
			for (Contact c : contactsJSON) c.entity = this;
			for (Facility f : facilitiesJSON) f.entity = this;
			for (Service s : servicesJSON) s.entity = this;
			for (EntityRequest r : application.entityRequests) r.entity = this;

			// Not a white-label app gives null. A white-label app with no name gives "", which
			// getLabel callers can tell apart from null.
			if (!application.isWhiteLabel) label = null;
			else label = application.whiteLabel == null ? "" : application.whiteLabel;

			showMeteo = application.hasMeteo;
			showEvents = application.hasEvents;
			eventLabelCode = application.eventLabel;
			experiencesUrl = StringUtils.stripToNull(application.experiencesurl);

			showFacilities = application.hasFacilities;
			facilitiesLabelCode = application.facilitiesLabel;

			showPointsOfInterest = application.hasPointsOfInterest;
			poiLabelCode = application.poilabel;

			showRoutes = application.hasRoutes;
			routesLabelCode = application.routeslabel;

			showSettings = application.hasSettings;
			settingsLabelCode = application.settingsLabel;

			showNearBy = application.hasNearBy;
			nearByLabelCode = application.nearByLabel;

			measurementSystem = application.measurementSystem;
			showContinents = application.showContinents;
			showCountries = application.showCountries;
			showCities = application.showCities;

			gameId = application.idgame;

			isNearbyInHome = application.isNearbyInHome;
			entityTypeId = application.entityTypeId;
		}
	}

	/**
	 * Contacts are flattened before storing. Any exception is logged and swallowed, so storeEntity
	 * goes on with the other tables.
	 */
	public void saveContacts() {
		try {
			for (Contact c : contactsJSON) {
				c.afterDeserialization();
			}
			Log.d("ENTITY","Save contacts: " + contactsJSON);
			store(AppDatabaseHelper.getContactDao(), contactsJSON);
		} catch (Exception e) {
			Log.e(TAG, "" + e.getMessage(), e);
		}
	}
	public void saveFacilities() {
		try {
			store(AppDatabaseHelper.getFacilityDao(), facilitiesJSON);
		} catch (Exception e) {
			Log.e(TAG, "" + e.getMessage(), e);
		}
	}
	public void saveServices() {
		try {
			store(AppDatabaseHelper.getServicesDao(), servicesJSON);
		} catch (Exception e) {
			Log.e(TAG, "" + e.getMessage(), e);
		}
	}
	public void saveEntityRequests() {
		try
		{
			// Reads application, so it depends on a freshly parsed entity. On a loaded row the
			// resulting NullPointerException is caught and logged.
			store(AppDatabaseHelper.getEntityRequestsDao(), application.entityRequests);
		} catch (Exception e)
		{
			Log.e(TAG, "" + e.getMessage(), e);
		}
	}
	/**
	 * Queues the entity media and the contact, facility and service media URLs, then starts one
	 * download. The foreign collections must be loaded, as they are after storeEntity's refresh.
	 */
	void downloadMultimedias() {
		final MultimediaDownloader downloader = new MultimediaDownloader();
		if (multimedias != null) for (String url : multimedias) {
			downloader.addURL(url);
		}
		for (Contact c : contacts) {
			downloader.addURL(c.multimedia);
		}
		for (Facility f : facilities) {
			downloader.addURL(f.multimedia);
		}
		for (Service s : services) {
			downloader.addURL(s.multimedia);
		}
		downloader.download();
	}

	/** Replaces all rows of the table with the given items. */
	protected static <T> void store(RuntimeExceptionDao<T, Integer> dao, ArrayList<T> array) throws NoSuchFieldException, IllegalAccessException {
		try {
			dao.deleteBuilder().delete();
			dao.clearObjectCache();
			new ArrayList<>();
			for (T item : array) {
				if (item instanceof JSONDeserializable) {
					((JSONDeserializable) item).afterDeserialization();
				}
				dao.create(item);
			}
		} catch (SQLException e) {
			Log.w(TAG, e);
		}
	}

	/**
	 * Shows appId, not the row id, next to the localized name.
	 */
	@Override public String toString() {
		return String.format("[Entity:%d %s]", appId, getName());
	}

	/**
	 * JSON-only lists used by the save methods. Reads go through the foreign collections below.
	 */
	@SerializedName("facilities") ArrayList<Facility> facilitiesJSON;
	@SerializedName("contacts") ArrayList<Contact> contactsJSON;
	@SerializedName("services") ArrayList<Service> servicesJSON;
	EntityApplication application;


	/**
	 * ORMLite fills these on query or refresh. The underscore-prefixed serialized names keep them
	 * apart from the JSON keys that feed the list fields above.
	 */
	@ForeignCollectionField @SerializedName("_services") public ForeignCollection<Service> services;
	@ForeignCollectionField @SerializedName("_requestTypesEntities") public ForeignCollection<EntityRequest> entityRequests;
	@ForeignCollectionField @SerializedName("_facilities") public ForeignCollection<Facility> facilities;
	/**
	 * Ordered by id, which fixes the order that getContact and getContacts(type) scan in.
	 */
	@ForeignCollectionField(orderColumnName = "id") @SerializedName("_contacts") ForeignCollection<Contact> contacts;

	private void clearCache() {
		mOptions = null;
		multimediaFiles = null;
		langsCache = null;
	}

	public ForeignCollection<Facility> getFacilities() {
		return facilities;
	}
	public ForeignCollection<Contact> getContacts() {
		return contacts;
	}
	/**
	 * Copies the collection and filters the copy in place, leaving the stored collection
	 * untouched.
	 */
	public ArrayList<Contact> getContacts(final Contact.Type type) {
		List<Contact> filtered = new ArrayList<>(contacts);
		CollectionUtils.filter(filtered, new Predicate<Contact>() {
			@Override public boolean evaluate(Contact object) {
				return object.getType() == type;
			}
		});
		return new ArrayList<>(filtered);
	}
	public @Nullable Contact getContact(final Contact.Type type) {
		for (Contact contact : new ArrayList<Contact>(contacts))
			if (contact.getType() == type)
				return contact;
		return null;
	}
	/**
	 * A null or empty value gives an empty array. "en,pt" gives ["en", "pt"].
	 */
	public @NonNull String[] getLanguages() {
		return languages == null || languages.isEmpty() ? new String[0] : languages.split(",");
	}
	/**
	 * A stored "[\"\"]" counts as no levels. On a parse error the string is nulled and null is
	 * returned once. The next call then sees no string and returns an empty list.
	 */
	public ArrayList<Integer> getContentLevels() {
		if (contentLevels_list == null) {
			if (contentLevels == null || "[\"\"]".equals(contentLevels)) {
				contentLevels_list = new ArrayList<>();
			} else {
				try {
					contentLevels_list = new Gson().fromJson(contentLevels, new TypeToken<ArrayList<Integer>>() {}.getType());
				} catch (JsonSyntaxException e) {
					Log.e(TAG, "" + e.getMessage(), e);
					contentLevels = null;
				}
			}
		}
		return contentLevels_list;
	}
	public boolean hasLocations() { return getLocations() != null && !getLocations().isEmpty(); }

	public boolean isNearbyInHome() {
		return isNearbyInHome;
	}

	public int getEntityTypeId() {
		return entityTypeId;
	}

	/**
	 * Reads the Coordinates contact of the static entity. "38.7223,-9.1393" gives latitude 38.7223
	 * and longitude -9.1393. Anything that does not split into two parts gives null, and a
	 * non-numeric part makes parseDouble throw NumberFormatException.
	 */
	public android.location.Location getLocation() {
		Contact contactCoordinates =  getEntity().getContact(Contact.Type.Coordinates);
		android.location.Location location = null;
		if (contactCoordinates != null && contactCoordinates.getContact() != null) {
			String[] latlon = contactCoordinates.getContact().split(",");
			if (latlon.length == 2) {
				double lat = Double.parseDouble(latlon[0]);
				double lon = Double.parseDouble(latlon[1]);
				location = new android.location.Location("");
				location.setLatitude(lat);
				location.setLongitude(lon);
			}
		}
		return location;
	}
}
