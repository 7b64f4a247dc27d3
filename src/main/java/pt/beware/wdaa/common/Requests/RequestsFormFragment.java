/*
 * Shows a request form whose visible fields are chosen by the form code of the configured request
 * type, checks what the user typed, and sends it to the concierge server. Launch arguments live in
 * a Bundle that the nested Builder writes and that getArgs reads back. onViewCreated reads the
 * type id, and initViews then runs selectForm (show the right fields), setHints (copy visibility
 * and text onto labels) and the picker wiring. The button runs performRequest. That method
 * validates the form, registers the user if needed, and sends a body built from the visible
 * fields, all in a Bolts task chain that ends on the UI thread. Two string-keyed maps share the
 * same keys, which links each field to its label, hint, validation and body entry.
 */
package pt.beware.wdaa.common.Requests;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import bolts.Continuation;
import bolts.Task;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.TaskUtils;
import com.renleren.common.utils.ViewUtils;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

import pt.beware.common.Localization;
import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.Interactors.ConciergeDbInteractor;
import pt.beware.wdaa.Interactors.ConciergeServerInteractor;
import pt.beware.wdaa.R;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.common.keys.StatisticConstants;
import pt.beware.wdaa.concierge.DB.Register;
import pt.beware.wdaa.concierge.Pojos.RegisterRes;
import pt.beware.wdaa.concierge.Utils.ConciergeUtils;
import pt.beware.wdaa.concierge.Utils.Utils;
import pt.beware.wdaa.entity.BaseFragment;
import pt.beware.wdaa.services.Configuration;
import pt.beware.wdaa.services.Entity;

public class RequestsFormFragment extends BaseFragment {

    private static final String TAG = "RequestFormFragment";

    /**
     * Built lazily by getKeyToLabelMapping. It has the same keys as keyToViewMap except the
     * description, which has no label and so gets a hint instead.
     */
    private HashMap<String, TextView> keyToLabelMap;
    private static TimeZone utc = TimeZone.getTimeZone("UTC");
    /**
     * Captured once when the class loads and shared by every instance; the pickers take their
     * initial values and minimum dates from it.
     */
    private static Calendar nowCal = Calendar.getInstance();

    /**
     * Typed accessors over the argument Bundle. The fragment reads these keys back through
     * getArgs. Missing int and long values come back as null, through a -1 sentinel.
     */
    public static class Builder {
        static final String TITLE = "TITLE";
        @NonNull Bundle args = new Bundle();

        private Builder() { }
        /**
         * A null Bundle is replaced by an empty one, so args is never null.
         */
        private Builder(@Nullable Bundle args) {this.args = (args == null) ? new Bundle() : args;}

        public Bundle build() {return args;}

        @Nullable public String eventName() {return args.getString("event_name");}
        public Builder eventName(String eventName) {args.putString("event_name", eventName);return this;}

        /**
         * Returns null both when the key is absent (getInt falls back to -1) and when -1 was
         * stored.
         */
        @Nullable public Integer getInteger(final String key) {
            int i = args.getInt(key, -1);
            return (i == -1) ? null : i;
        }

        public Builder requestTypeId(Integer requestTypeId) {args.putInt("request_id", requestTypeId);return this;}
        /**
         * A null type removes the key, so requestTypeId() returns null rather than an earlier id.
         */
        public Builder requestTypeId(@Nullable Configuration.RequestType requestType) {
            if (requestType != null) {
                args.putInt("request_id", requestType.getId());
            } else {
                args.remove("request_id");
            }
            return this;
        }
        @Nullable public Integer requestTypeId() {return getInteger("request_id");}
        /**
         * Same -1 sentinel as getInteger: an absent key reads back as null.
         */
        @Nullable public Long contentId() {
            long i = args.getLong("content_id", -1L);
            return (i == -1L) ? null : i;
        }
        private Builder contentId(final long contentId) { args.putLong("content_id", contentId);return this; }

        /**
         * Falls back to NONE when no content type was stored.
         */
        @NonNull public RequestContentType contentType() {
            RequestContentType requestContentType = (RequestContentType) args.get("content_type");
            if (requestContentType == null) requestContentType = RequestContentType.NONE;
            return requestContentType;
        }
        private Builder contentType(final RequestContentType contentType) { args.putSerializable("content_type", contentType);return this; }

        /**
         * The single-value setters are private, so content type and id can only be set together
         * from outside.
         */
        public Builder content(final RequestContentType contentType, final long contentId) {
            contentType(contentType);
            return contentId(contentId);
        }

        @Nullable public String requestURL() {return args.getString("url");}
        /**
         * stripToNull stores a blank or whitespace-only URL as null.
         */
        public Builder requestURL(final String requestURL) {args.putString("url", StringUtils.stripToNull(requestURL));return this;}

        public String title() { return args.getString(TITLE);}
        /**
         * A blank title is stored as null, as with requestURL.
         */
        public Builder title(final String title) {args.putString(TITLE, StringUtils.stripToNull(title));return this;}
        public Fragment instantiate() {return newInstance(args);}
    }
    /**
     * The Bundle becomes the fragment arguments, which getArgs wraps again later.
     */
    public static RequestsFormFragment newInstance(Bundle args) {
        RequestsFormFragment requestForm = new RequestsFormFragment();
        requestForm.setArguments(args);
        return requestForm;
    }

    public static Builder builder() { return new Builder(); }
    /**
     * Wraps an existing Bundle so its values can be read or changed.
     */
    public static Builder builderWithBundle(Bundle args) { return new Builder(args); }

    public enum RequestContentType {
        NONE,
        GENERIC,
        PLACE,
        COLLECTION,
        EVENT;

        /**
         * Wire codes for the server: GENERIC through EVENT map to 1 to 4, and NONE maps to 0.
         */
        public int serverValue() {
            switch (this) {
                case GENERIC: return 1;
                case PLACE: return 2;
                case COLLECTION: return 3;
                case EVENT: return 4;
                default: return 0;
            }
        }
        /**
         * Linear scan over the constants; an unknown code such as 7 throws a RuntimeException.
         */
        static RequestContentType fromServerValue(final int serverValue) {
            for (RequestContentType type : RequestContentType.values()) {
                if (type.serverValue() == serverValue) return type;
            }
            throw new RuntimeException("Value " + serverValue + " is not valid");
        }
    }


    /**
     * Both interactors are fetched in onViewCreated and are used only after that.
     */
    private ConciergeDbInteractor dbInteractor;
    private ConciergeServerInteractor serverInteractor;

    private String IDPoint;
    private String StatisticType;

	/**
	 * Set by selectForm, and only the GENERIC form makes it true; otherwise validateForm accepts
	 * an empty description.
	 */
	private boolean descriptionIsRequired;

	private EditText name, email, phoneNumber, nrPeople, date, description, roomnumber,
            startdate, enddate, hour,
            airline, luggage, civilid;

	private TextView name_label, email_label, phoneNumber_label, nrPeople_label, date_label,
            startdate_label, enddate_label, hour_label,
            roomnumber_label, airline_label, luggage_label, civilid_label;

	private Button requestBtn;
    /**
     * Short time style in the default locale, rendered in UTC.
     */
    private static DateFormat timeFormat;
    /**
     * selectForm converts the configured form code with valueOf, so codes must match these names
     * exactly. A code with no case in that switch, EXTERNAL_URL here, shows only the fields common
     * to every form.
     */
    public enum FormType {
		BOOKING_ACCOMODATION, CHECKIN, GENERIC, LOST_DELAYED_LUGGAGE, BOOKING_HOUR,
		BOOKING_DATE, BOOKING_HOUR_PAX, EXTERNAL_URL, BOOKING_DATE_PAX
	}

    /**
     * Day-month-year pattern with zero-padded two-digit day and month and a four-digit year,
     * rendered in UTC.
     */
    private static SimpleDateFormat dateFormat;

	// Date Vars
    private DatePickerDialog datePickerDialog;
    /**
     * startPicker is created once and cached; endPicker is rebuilt on every getEndPicker call.
     */
    private DatePickerDialog startPicker;
    private DatePickerDialog endPicker;
    /**
     * Both stay null until the user picks a date in the matching picker.
     */
    @Nullable private GregorianCalendar startDateCal;
    @Nullable private GregorianCalendar endDateCal;
    /**
     * The earliest date the end picker allows: the day after the chosen start, or the day after
     * now if no start was picked yet.
     */
    private GregorianCalendar endDateCalMin;

    private TimePickerDialog timePickerDialog;

    /**
     * Built once by getKeyToViewMapping from the field references that exist at that moment.
     */
    private HashMap<String, EditText> keyToViewMap;
	/**
	 * Request type id read from the arguments. It drives selectForm and goes into the sent
	 * request.
	 */
	private int typeID;

    /**
     * Set only by getRegister, depending on whether a stored register exists for this entity.
     */
    private boolean mIsRegistered;
    private int entityId;

    /**
     * Lazily created wrapper over getArguments(); see getArgs.
     */
    private Builder args;

    static {
        // The formats and nowCal are static, so their time zone is set once for every instance.
        nowCal.setTimeZone(utc);
        dateFormat = new SimpleDateFormat("dd-MM-yyyy",Locale.US);
        dateFormat.setTimeZone(utc);
        timeFormat = SimpleDateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
        timeFormat.setTimeZone(utc);
    }

    /**
     * Combines the ids held by Registry and Entity with typeID, the visible field values and the
     * content type and id. It is called only inside performRequest's chain, after the registration
     * step has succeeded.
     */
    private SendRequest buildRequest() {
        return new SendRequest.RequestBuilder()
                .setApplicationId(Registry.getAppId())
                .setEntityId(Entity.getEntity().getId())
                .setType(typeID)
                .setUserId(Registry.getConciergeId())
                .setLocationId(Registry.getLocationId())
                .setTripProfileId(Registry.getTripProfileId())
                .setRequestInformation(getRequestBody())
                .setContentTypeAndId(getArgs().contentType(), getArgs().contentId())
                .createRequest();
    }

    /**
     * Wraps getArguments() on first use and keeps the wrapper. Later changes to the argument
     * Bundle are still seen, because the Builder holds the Bundle itself.
     */
    public Builder getArgs() {
        if (args == null) {
            args = new Builder(getArguments());
        }
        return args;
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.fragment_request_form, container, false);

		return view;
	}

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        entityId = Entity.getEntity().getId();

		// The request type id must be in the arguments; everything in selectForm depends on it.
		typeID = getArgs().requestTypeId();
        Log.i(TAG, "Loading Form type "+typeID);

        dbInteractor = BaseApp.interactorsFactory.getConciergeDbInteractor();
        serverInteractor = BaseApp.interactorsFactory.getConciergeServerInteractor();

        // The same scroll view is passed as both arguments of addHeaderIfNeeded.
        ObservableScrollView scroll = (ObservableScrollView) view.findViewById(R.id.root);
        addHeaderIfNeeded(scroll, scroll);

        initViews(view);

        StatisticConstants.Requests.select(getArgs().contentId());
    }

    /**
     * Field lookups must come first, because selectForm, setHints and the listeners all use these
     * references.
     */
    private void initViews(View v) {
		name = (EditText) v.findViewById(R.id.name);
		email = (EditText) v.findViewById(R.id.email);
		phoneNumber = (EditText) v.findViewById(R.id.phoneNumber);
		nrPeople = (EditText) v.findViewById(R.id.nrPeople);
		description = (EditText) v.findViewById(R.id.description);
		date = (EditText) v.findViewById(R.id.date);
		startdate = (EditText) v.findViewById(R.id.startdate);
		enddate = (EditText) v.findViewById(R.id.enddate);
		civilid = (EditText) v.findViewById(R.id.civilid);
		hour = (EditText) v.findViewById(R.id.hour);
		roomnumber = (EditText) v.findViewById(R.id.roomnumber);
		airline = (EditText) v.findViewById(R.id.airline);
		luggage = (EditText) v.findViewById(R.id.luggage);
		requestBtn = (Button) v.findViewById(R.id.bookBtn);

		name_label = (TextView) v.findViewById(R.id.name_label);
		email_label = (TextView) v.findViewById(R.id.email_label);
		phoneNumber_label = (TextView) v.findViewById(R.id.phoneNumber_label);
		nrPeople_label = (TextView) v.findViewById(R.id.nrPeople_label);
		date_label = (TextView) v.findViewById(R.id.date_label);
		startdate_label = (TextView) v.findViewById(R.id.startdate_label);
		enddate_label = (TextView) v.findViewById(R.id.enddate_label);
		civilid_label = (TextView) v.findViewById(R.id.civilid_label);
		hour_label = (TextView) v.findViewById(R.id.hour_label);
		roomnumber_label = (TextView) v.findViewById(R.id.roomnumber_label);
		airline_label = (TextView) v.findViewById(R.id.airline_label);
		luggage_label = (TextView) v.findViewById(R.id.luggage_label);

        // Sets a text size of 14 on the input fields listed here; civilid is not among them.
        ViewUtils.setTextSize(14, name, email, phoneNumber, nrPeople, date, description, roomnumber, startdate, enddate, hour, airline, luggage);

        Log.v(TAG, "FORM ID - "+typeID);
		// selectForm must run before setHints, since setHints copies each field's final visibility
		// onto its label.
		selectForm(typeID);
		setHints();

		BaseApp.theme().setColorsOnButtonOverWhite(requestBtn);
        requestBtn.setAllCaps(true);
		// Every tap goes through performRequest, which disables the button until the request
		// finishes or fails validation.
		requestBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                performRequest();
            }
        });

        //  LISTENER FOR DATE
        initDatePicker();

        //  LISTENER FOR HOUR
        initTimePicker();

        // LISTENERS FOR DATE
        date.setInputType(InputType.TYPE_NULL);
        // Input type is set to TYPE_NULL, so no keyboard typing happens. The first tap gives focus
        // and opens the picker through this listener; later taps on an already focused field
        // arrive as clicks, which the listener below handles.
        date.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    CodeUtils.hideKeyboard(v);
                    showDatePicker();
                }
            }
        });
        date.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDatePicker();
            }
        });

        // LISTENERS FOR HOUR
        hour.setInputType(InputType.TYPE_NULL);
        // Same focus-plus-click pattern as the date field, opening the time picker instead.
        hour.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    CodeUtils.hideKeyboard(v);
                    showTimePicker();
                }
            }
        });
        hour.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showTimePicker();
            }
        });

        //  LISTENERS FOR START DATE
        startdate.setInputType(InputType.TYPE_NULL);
        // Only a focus change opens the start picker; this field has no click listener, unlike
        // date and hour.
        startdate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    CodeUtils.hideKeyboard(v);
                    getStartPicker().show();
                }
            }
        });

        enddate.setInputType(InputType.TYPE_NULL);
        // getEndPicker builds a new dialog on each focus, so its minimum date reflects the latest
        // start date.
        enddate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    CodeUtils.hideKeyboard(v);
                    getEndPicker().show();
                }
            }
        });
	}

    /**
     * Created lazily and cached. Its listener records startDateCal, moves the end picker's minimum
     * to the following day, and clears the end text when the end is no longer after the start.
     */
    private DatePickerDialog getStartPicker() {
        if (startPicker != null) return startPicker;

        DatePickerDialog.OnDateSetListener startPickerOnDateSet = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // monthOfYear is zero-based, matching what GregorianCalendar expects.
                startDateCal = new GregorianCalendar(year, monthOfYear, dayOfMonth);
                startDateCal.setTimeZone(utc);
                startdate.setText(dateFormat.format(startDateCal.getTime()));

                // The next getEndPicker call uses this as its minimum, so an end date on or before
                // the start cannot be picked.
                updateEndDatePickerMinDate(year, monthOfYear, dayOfMonth);

                // Example: with the end at day 10 and a new start also at day 10, compareTo
                // returns 0 and the end text is cleared. endDateCal itself keeps its old value.
                if (endDateCal != null && startDateCal.compareTo(endDateCal) >= 0)
                    enddate.setText("");

                Log.i(TAG, "StartDate: " + Utils.getDateAsString(startDateCal.getTime()));
            }
        };
        // The dialog opens on today and cannot go earlier than nowCal.
        startPicker = new DatePickerDialog(getActivity(), startPickerOnDateSet, nowCal.get(Calendar.YEAR), nowCal.get(Calendar.MONTH), nowCal.get(Calendar.DAY_OF_MONTH));
        startPicker.getDatePicker().setMinDate(nowCal.getTimeInMillis());
        return startPicker;
    }

    private DatePickerDialog getEndPicker() {

        // Makes sure endDateCalMin is non-null before setMinDate reads it below.
        initEndDatePickerMinDate();

        DatePickerDialog.OnDateSetListener endPickerOnDateSet = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                endDateCal = new GregorianCalendar(year, monthOfYear, dayOfMonth);
                endDateCal.setTimeZone(utc);
                enddate.setText(dateFormat.format(endDateCal.getTime()));
                Log.i(TAG, "EndDate: " + Utils.getDateAsString(endDateCal.getTime()));
            }
        };
        // The initial selection is one day after nowCal; the allowed minimum comes separately from
        // endDateCalMin.
        endPicker = new DatePickerDialog(getActivity(), endPickerOnDateSet, nowCal.get(Calendar.YEAR), nowCal.get(Calendar.MONTH), nowCal.get(Calendar.DAY_OF_MONTH) + 1);
        endPicker.getDatePicker().setMinDate(endDateCalMin.getTimeInMillis());
        return endPicker;
    }

    /**
     * Calendar.add carries into larger fields, so day 31 of month index 0 plus one day becomes day
     * 1 of month index 1.
     */
    public void updateEndDatePickerMinDate(int startDateYear, int startDateMonth, int startDateDay) {
        endDateCalMin = new GregorianCalendar(startDateYear, startDateMonth, startDateDay);
        endDateCalMin.add(Calendar.DATE, 1);
        endDateCalMin.setTimeZone(utc);
    }

    /**
     * Sets the default minimum, the day after now, only if no start date has set one already.
     */
    public void initEndDatePickerMinDate() {
        if (endDateCalMin == null) {
            endDateCalMin = new GregorianCalendar();
            endDateCalMin.add(Calendar.DATE, 1);
            endDateCalMin.setTimeZone(utc);
        }
    }

    /**
     * The button is disabled for the whole operation; it is turned on again when validation fails
     * or in the UI-thread continuation.
     */
    public void performRequest() {
        requestBtn.setEnabled(false);

        boolean formValid = validateForm();
        if (!formValid) {
            requestBtn.setEnabled(true);
            return;
        }

        // Storing the email lets selectForm prefill it from Registry.getEmail the next time a form
        // opens.
        Registry.get().setEmail(email.getText().toString());

        Task<RegisterRes> task = null;
        if (roomnumber.getVisibility() == View.VISIBLE) {
            // Runs only when the room field is shown, and validateForm has already parsed it and
            // checked that it is positive.
            Registry.get().setRoomNumber(Integer.parseInt(roomnumber.getText().toString()));
        }
        // Registration runs when the stored username or phone number is missing, or when an earlier
        // registration with them failed. Only a missing value is saved from the form before
        // registerUser is called.
        if (!ConciergeUtils.hasPhoneNumber() || !ConciergeUtils.hasUsername() || !ConciergeUtils.isRegistered()) { // If we have both and an id we already registered
            Log.d(TAG, "We have both register user");
            // When a value is already stored, selectForm hides its field but fills in its text, so
            // these reads still return the stored value.
            String userName = name.getText().toString();
            String userPhone = phoneNumber.getText().toString();

            // Missing name or phone becomes a failed task, which skips registration and sending
            // and ends in the failure toast.
            if (userName.isEmpty() || userPhone.isEmpty()) {
                boolean emptyName = userName.isEmpty();
                boolean emptyPhone = userPhone.isEmpty();

                // Example: an empty name with a non-empty phone selects "Field Name is empty"; the
                // default covers the empty-phone-only case.
                String errorMessage = "Field Phone is empty";
                if (emptyName && emptyPhone)
                    errorMessage = "Fields Name and Phone are empty";
                else if (emptyName)
                    errorMessage = "Field Name is empty";

                task = Task.forError(new RuntimeException(errorMessage));
            } else {
                // Only missing values are written; stored ones are kept even if the form text
                // differs.
                if (!ConciergeUtils.hasUsername()) ConciergeUtils.saveUsername(userName);
                if (!ConciergeUtils.hasPhoneNumber()) ConciergeUtils.savePhoneNumber(userPhone);
                task = serverInteractor.registerUser();
            }
        } else {
            // Already registered: a completed null result lets the chain go straight to sending.
            task = Task.forResult(null);
        }

        // onSuccessTask runs only if the registration task succeeded; any error passes through to
        // the next continuation without a request being sent.
        if (task != null) task.onSuccessTask(new Continuation<RegisterRes, Task<SendRequest>>() {
            @Override
            public Task<SendRequest> then(Task<RegisterRes> task) throws Exception {
                Log.v(TAG, "ID USER CONCIERGE - "+Registry.getConciergeId());
                return serverInteractor.sendRequest(buildRequest());
            }
        }).continueWith(new Continuation<SendRequest, Void>() {
			@Override
            public Void then(Task<SendRequest> task) throws Exception {
				requestBtn.setEnabled(true);
				// The button is re-enabled first; if the fragment has already left its activity,
				// no toast or navigation follows.
				if (getActivity() == null) return null;
				if (task.isFaulted()) {
					Log.w(TAG, task.getError());
                    String msgError = Localization.tf("Label_wdaa_request_failed", "It was not possible to process your request. Please check that you have a proper internet connection and try again. Thank you.");
                    Toast.makeText(getActivity(), msgError, Toast.LENGTH_LONG).show();
				} else {
                    String msgOk = Localization.tf("Label_wdaa_request_accomplished", "Thank you for your request, we are currently handling it. We will contact you shortly.");
                    Toast.makeText(getActivity(), msgOk, Toast.LENGTH_LONG).show();
                    // Pressing back closes the form once the request has been accepted.
                    getActivity().onBackPressed();
				}
				return null;
            }
        }, Task.UI_THREAD_EXECUTOR).continueWith(TaskUtils.LogErrorContinuation);

        // Recorded when the chain starts, not when the server answers, so failed sends are counted
        // too.
        StatisticConstants.Requests.send(getArgs().contentId());
	}



	/**
	 * Only visible fields are sent, keyed by their localized label text. Hidden fields are left
	 * out, including a stored phone or name whose field selectForm kept hidden. HashMap gives no
	 * fixed order.
	 */
	private Map<String, String> getRequestBody() {
		Map<String, String> body = new HashMap<>();
		HashMap<String, EditText> map = getKeyToViewMapping();
        Set<Entry<String, EditText>> set = map.entrySet();
        for (Entry<String, EditText> entry : set) {
            String name = entry.getKey();
            TextView textView = entry.getValue();
            if (textView.getVisibility() == View.VISIBLE) {
                String text = textView.getText().toString();
                body.put(Localization.tf(name), text);
            }
		}
		return body;
	}

    @NonNull
    private HashMap<String, EditText> getKeyToViewMapping() {
        if (keyToViewMap == null) {
            keyToViewMap = new HashMap<>();
            keyToViewMap.put("Label_wdaa_form_name", name);
            keyToViewMap.put("Label_wdaa_form_phone_number", phoneNumber);
            keyToViewMap.put("Label_wdaa_form_email", email);
            keyToViewMap.put("Label_wdaa_form_number_persons", nrPeople);
            keyToViewMap.put("Label_wdaa_form_date", date);
            keyToViewMap.put("Label_wdaa_form_description", description);
            keyToViewMap.put("Label_wdaa_form_start_date", startdate);
            keyToViewMap.put("Label_wdaa_form_end_date", enddate);
            keyToViewMap.put("Label_wdaa_form_hour", hour);
            keyToViewMap.put("Label_wdaa_form_room_number", roomnumber);
            keyToViewMap.put("Label_wdaa_form_airline", airline);
            keyToViewMap.put("Label_wdaa_form_luggage", luggage);
            keyToViewMap.put("Label_wdaa_form_civil_id", civilid);
        }
        return keyToViewMap;
    }

    @NonNull
    private HashMap<String, TextView> getKeyToLabelMapping() {
        if (keyToLabelMap == null) {
            keyToLabelMap = new HashMap<>();
            keyToLabelMap.put("Label_wdaa_form_name", name_label);
            keyToLabelMap.put("Label_wdaa_form_phone_number", phoneNumber_label);
            keyToLabelMap.put("Label_wdaa_form_email", email_label);
            keyToLabelMap.put("Label_wdaa_form_number_persons", nrPeople_label);
            keyToLabelMap.put("Label_wdaa_form_date", date_label);
            keyToLabelMap.put("Label_wdaa_form_start_date", startdate_label);
            keyToLabelMap.put("Label_wdaa_form_end_date", enddate_label);
            keyToLabelMap.put("Label_wdaa_form_hour", hour_label);
            keyToLabelMap.put("Label_wdaa_form_room_number", roomnumber_label);
            keyToLabelMap.put("Label_wdaa_form_airline", airline_label);
            keyToLabelMap.put("Label_wdaa_form_luggage", luggage_label);
            keyToLabelMap.put("Label_wdaa_form_civil_id", civilid_label);
        }
        return keyToLabelMap;
    }

    /**
     * Loads the stored register for this entity and copies its name, concierge id and password
     * value into ConciergeUtils. The password value is saved as the phone number.
     */
    private Task<Void> getRegister() {
		return dbInteractor.getRegister(entityId).onSuccess(new Continuation<Register, Void>() {
			@Override public Void then(Task<Register> task) throws Exception {
				Register register = task.getResult();
				mIsRegistered = register != null;
				Log.d(TAG, "Is Registered: " + mIsRegistered);
				if (register != null) {
					ConciergeUtils.savePhoneNumber(register.getPassword());
					ConciergeUtils.saveUsername(register.getName());
					ConciergeUtils.saveId(register.getConciergeId());
					Log.v(TAG, "Concierge ID - "+register.getConciergeId());
				}
				return null;
			}
		});
	}

    /**
     * Calendar.getInstance(utc) keeps the current time of day, but only the date part is
     * formatted.
     */
    private DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            Calendar newDate = Calendar.getInstance(utc);
            newDate.set(year, monthOfYear, dayOfMonth);
            date.setText(dateFormat.format(newDate.getTime()));
        }
    };

    /**
     * Returns null and shows nothing if initDatePicker has not run yet.
     */
    private DatePickerDialog showDatePicker() {
        if (datePickerDialog != null) {
            Log.d(TAG, "Show time picker");
            datePickerDialog.show();
        }
        return datePickerDialog;
    }

    private void showTimePicker() {
        if (timePickerDialog != null) {
            Log.d(TAG, "Show time picker");
            timePickerDialog.show();
        }
    }

    private void initDatePicker() {
        // Starts on nowCal's date and forbids earlier dates.
        datePickerDialog = new DatePickerDialog(getActivity(), dateListener, nowCal.get(Calendar.YEAR), nowCal.get(Calendar.MONTH), nowCal.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.getDatePicker().setMinDate(nowCal.getTimeInMillis());
    }

    private void initTimePicker() {
        // The last constructor argument asks for a 24-hour dial. The text written back depends on
        // the locale, for example "14:05" or "2:05 PM".
        timePickerDialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                GregorianCalendar cal = new GregorianCalendar();
                cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                cal.set(Calendar.MINUTE, minute);
                cal.setTimeZone(utc);
                hour.setText(timeFormat.format(cal.getTimeInMillis()));
            }
        }, nowCal.get(Calendar.HOUR_OF_DAY), nowCal.get(Calendar.MINUTE), true);
    }

    /**
     * Fields with a label get the localized text on the label, the label takes the field's
     * visibility, and the hint is cleared. Fields without a label, the description, show the
     * localized text as a hint.
     */
    private void setHints() {
		Set<Entry<String, EditText>> entries = getKeyToViewMapping().entrySet();
		for (Entry<String, EditText> entry : entries) {
            String key = entry.getKey();
            EditText view = entry.getValue();
			TextView label = getKeyToLabelMapping().get(key);
			if (label != null) {
				label.setVisibility(view.getVisibility());
				label.setText(Localization.tf(key));
				view.setHint(null);
			} else {
				view.setHint(Localization.tf(key));
			}
		}
	}

    /**
     * Checks every visible field instead of stopping at the first failure, so all invalid fields
     * shake at once. Example: a room value of "0" is non-empty, but isRoomFieldValid returns
     * false, so that field shakes.
     */
    private boolean validateForm() {
        boolean isValid = true;
        for (EditText f : getKeyToViewMapping().values()) {
            if (f.getVisibility() == View.VISIBLE) {
                if (f == description && !descriptionIsRequired) continue;

                if (f.getText().length() == 0 || (f == email && !isEmailFieldValid()) || (f == roomnumber && !isRoomFieldValid())) {
                    isValid = false;
                    shakeView(f);
                }
            }
        }
        return isValid;
    }

    private boolean isRoomFieldValid() {
        // Parses the raw text with Integer.parseInt and requires a value above zero.
        return Integer.parseInt(roomnumber.getText().toString()) > 0;
    }

    private boolean isEmailFieldValid() {
        // Uses the platform email pattern against the whole text.
        return Patterns.EMAIL_ADDRESS.matcher(email.getText().toString()).matches();
    }

    private void shakeView(View v) {
        // A half-second shake is the only signal the user gets for a failed field.
        YoYo.with(Techniques.Shake)
                .duration(500)
                .playOn(v);
    }

	/**
	 * With a null type or form code nothing changes, and the fields keep their layout visibility.
	 * Any other code that is not a FormType name makes valueOf throw IllegalArgumentException.
	 */
	private void selectForm(int requestTypeId) {
        Log.v(TAG, "ID FORM - "+requestTypeId);
        Configuration.RequestType type = Configuration.getConfiguration().getRequestTypeById(requestTypeId);
        String typeCode = (type != null) ? type.getFormCode() : null;

        Log.v(TAG, "FORM ID - "+typeCode);
        if (typeCode != null) {
            // Everything is hidden first, so only the fields of the matching case plus the common
            // ones below end up shown.
            disableForm();
            descriptionIsRequired = false;
            switch (FormType.valueOf(typeCode)) {
                case CHECKIN:
                    CodeUtils.setVisibility(View.VISIBLE, civilid, date, hour);
                    break;

                case BOOKING_DATE:
                    CodeUtils.setVisibility(View.VISIBLE, roomnumber, date);
                    break;

                case BOOKING_DATE_PAX:
                    CodeUtils.setVisibility(View.VISIBLE, roomnumber, date, nrPeople);
                    break;

                case BOOKING_HOUR:
                    CodeUtils.setVisibility(View.VISIBLE, roomnumber, date, hour);
                    break;

                case BOOKING_HOUR_PAX:
                    CodeUtils.setVisibility(View.VISIBLE, roomnumber, nrPeople, date, hour);
                    break;

                case BOOKING_ACCOMODATION:
                    CodeUtils.setVisibility(View.VISIBLE, nrPeople, startdate, enddate);
                    break;

                case LOST_DELAYED_LUGGAGE:
                    CodeUtils.setVisibility(View.VISIBLE, airline, luggage);
                    break;

                case GENERIC:
                    CodeUtils.setVisibility(View.VISIBLE, roomnumber);
                    descriptionIsRequired = true;
                    break;
            }

            // Email and description are shown for every recognised form code.
            CodeUtils.setVisibility(View.VISIBLE, email, description);

            Log.v(TAG, "PHONE NUMBER "+ConciergeUtils.hasPhoneNumber());
            Log.v(TAG, "USERNAME "+ConciergeUtils.hasUsername());

            // A stored phone fills the hidden field; only a missing one makes the field visible
            // for input. The name below works the same way.
            if (ConciergeUtils.hasPhoneNumber()) phoneNumber.setText(ConciergeUtils.phoneNumber());
            else phoneNumber.setVisibility(View.VISIBLE);

            if (ConciergeUtils.hasUsername()) name.setText(ConciergeUtils.username());
            else name.setVisibility(View.VISIBLE);

            email.setText(Registry.getEmail());
            roomnumber.setText(Registry.getRoomNumberStr());

            // type is non-null here, because typeCode is non-null only when type is.
            String buttonText = type.getRequestButtonText();
            requestBtn.setText(buttonText != null ? buttonText : Localization.tf("Label_wdaa_concierge_screen_sendbutton"));
        }
	}



	private void disableForm() {
        // GONE also removes the fields from layout, and setHints then hides their labels to match.
        CodeUtils.setVisibility(View.GONE, name, phoneNumber, nrPeople, startdate, enddate, description, email, civilid,
                                           date, hour, roomnumber, airline, luggage);
	}

    @SuppressWarnings("unused")
	private void clearForm() {
		name.setText("");
		phoneNumber.setText("");
		nrPeople.setText("");

		startdate.setText("");
		enddate.setText("");

		description.setText("");
		email.setText("");
		civilid.setText("");

		date.setText("");
		hour.setText("");

		roomnumber.setText("");
		airline.setText("");
		luggage.setText("");
	}
}
