/*
 * Holds the fields of one outgoing request. They are filled either through the public constructor
 * or through RequestBuilder, whose createRequest asserts the required fields before handing the
 * object out. Optional ids are kept as boxed values so that null can mean absent.
 */
package pt.beware.wdaa.common.Requests;

import java.util.Map;

import junit.framework.Assert;

public class SendRequest {
	private int applicationId;
	private int entityId;
	private int type;
	private int userId;
	/**
	 * Null means absent when the object is built through RequestBuilder; the public constructor
	 * always boxes a value here, even 0.
	 */
	private Integer locationId;
	private Integer tripProfileId;
	private Map<String, String> requestInformation;
	/**
	 * Set only through setContentTypeAndId, and left out of toString.
	 */
	private Integer contentType;
	private Long contentId;

	private SendRequest() {
	}

	public SendRequest(int applicationId, int entityId, int type, int userId, int locationId, int tripProfileId, Map<String, String> requestInformation) {
		super();
		this.applicationId = applicationId;
		this.entityId = entityId;
		this.type = type;
		this.userId = userId;
		this.locationId = locationId;
		this.tripProfileId = tripProfileId;
		this.requestInformation = requestInformation;
	}

	@Override
	public String toString() {
		return "REQUEST{" +
				"applicationId=" + applicationId +
				", entityId=" + entityId +
				", type=" + type +
				", userId=" + userId +
				", locationId=" + locationId +
				", tripProfileId=" + tripProfileId +
				", requestInformation='" + requestInformation + '\'' +
				'}';
	}

	public static class RequestBuilder {
		/**
		 * Each builder has one instance: createRequest returns this same object, so setters called
		 * afterwards still change it.
		 */
		SendRequest request = new SendRequest();

		public RequestBuilder setApplicationId(int applicationId) {
			this.request.applicationId = applicationId;
			return this;
		}

		public RequestBuilder setEntityId(int entityId) {
			this.request.entityId = entityId;
			return this;
		}

		public RequestBuilder setType(int type) {
			this.request.type = type;
			return this;
		}

		public RequestBuilder setUserId(int userId) {
			this.request.userId = userId;
			return this;
		}

		public RequestBuilder setLocationId(int locationId) {
			// Values of 0 or below are ignored and leave the field null, which createRequest
			// accepts; e.g. setLocationId(0) keeps null, setLocationId(5) stores 5.
			if (locationId > 0) this.request.locationId = locationId;
			return this;
		}

		public RequestBuilder setTripProfileId(int tripProfileId) {
			if (tripProfileId > 0) this.request.tripProfileId = tripProfileId;
			return this;
		}

		public RequestBuilder setRequestInformation(Map<String, String> requestInformation) {
			this.request.requestInformation = requestInformation;
			return this;
		}

		public RequestBuilder setContentTypeAndId(RequestsFormFragment.RequestContentType contentType, Long contentId) {
			// contentId is checked for null before the > 0 comparison unboxes it, and the pair is
			// stored only when all three checks pass.
			if (contentId != null && contentType != RequestsFormFragment.RequestContentType.NONE && contentId > 0) {
				this.request.contentType = contentType.serverValue();
				this.request.contentId = contentId;
			}
			return this;
		}
		
		public SendRequest createRequest() {
			// Each failed check throws junit's AssertionFailedError; type, applicationId,
			// entityId, userId and a non-null information map are all required.
			Assert.assertTrue(this.request.applicationId != 0);
			Assert.assertTrue(this.request.entityId != 0);
			Assert.assertTrue(this.request.userId != 0);
			Assert.assertTrue(this.request.locationId == null || this.request.locationId > 0);
			Assert.assertTrue(this.request.tripProfileId == null || this.request.tripProfileId > 0);
			Assert.assertTrue(this.request.type != 0);
			Assert.assertNotNull(this.request.requestInformation);
			return this.request;
		}
	}
}
