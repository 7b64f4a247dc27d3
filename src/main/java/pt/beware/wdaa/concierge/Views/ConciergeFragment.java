/*
 * Runs a chat screen backed by a local message database and a remote server, and is the only
 * screen shown for the concierge chat. Setup after the view is created is one chained task: read
 * the stored registration, decide whether the log counts as empty, show welcome prompts or stored
 * messages, apply the concierge state, then start polling for new server messages. Text from the
 * user goes through a name-then-phone registration dialogue until registered, and after that
 * through a send flow that saves locally, sends to the server and reloads from the database.
 * Scrolling to the top pages older messages from the database. The nested ScreenshotGenerator
 * renders pages off-screen for the adapter.
 */
package pt.beware.wdaa.concierge.Views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;

import bolts.Capture;
import bolts.Continuation;
import bolts.Task;

import com.android.volley.VolleyError;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.PreferencesManager;
import com.renleren.common.utils.TaskUtils;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pt.beware.common.Localization;
import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.Interactors.ConciergeDbInteractor;
import pt.beware.wdaa.Interactors.ConciergeServerInteractor;
import pt.beware.wdaa.R;
import pt.beware.wdaa.Utils;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.common.keys.StatisticConstants;
import pt.beware.wdaa.concierge.DB.CMessage;
import pt.beware.wdaa.concierge.DB.CMessageBuilder;
import pt.beware.wdaa.concierge.DB.Register;
import pt.beware.wdaa.concierge.Events.MessagesDataChanged;
import pt.beware.wdaa.concierge.Pojos.Message;
import pt.beware.wdaa.concierge.Pojos.MessageData;
import pt.beware.wdaa.concierge.Pojos.MessageMapper;
import pt.beware.wdaa.concierge.Pojos.RegisterRes;
import pt.beware.wdaa.concierge.Utils.ConciergeUtils;
import pt.beware.wdaa.concierge.Utils.Constants;
import pt.beware.wdaa.services.Configuration;
import pt.beware.wdaa.services.Entity;

/**
 * A simple {@link Fragment} subclass. Use the {@link ConciergeFragment#newInstance} factory method to create an instance of this fragment.
 */
public class ConciergeFragment extends Fragment implements ConciergeActivity.OnBackPressedListener {
    private static final String TAG = "ConciergeFragment";

    /**
     * The whole input must consist of Unicode letters, hyphens, spaces, dots or apostrophes, and
     * hold at least one of them. For example "Ana-Maria O'Neil" matches and "Ana2" does not.
     */
    public static final Pattern NAME_REGEX = Pattern.compile("^[\\p{L}- .']+$");

    private ConciergeDbInteractor dbInteractor;
    private ConciergeServerInteractor serverInteractor;

    EditText mEditView;
    ListView mListView;
    private Button mSendButton;

    /**
     * Bound to the looper of the thread that constructs the fragment; it runs both the polling
     * ticks and the UI changes in updateConciergeState. uiHandler is pinned to the main looper for
     * list changes made from database continuations.
     */
    private Handler handler = new Handler();
    private Handler uiHandler = new Handler(Looper.getMainLooper());

    // It doesn't keep state between instances...
    private volatile boolean isMakingRequest;

    /**
     * Parses the date strings of displayed messages in loadMore; onViewCreated switches it to UTC
     * before any use.
     */
    private SimpleDateFormat df = new SimpleDateFormat(Constants.DATE_PATTERN, Locale.US);

    /**
     * Read once from Registry in onViewCreated. A null state suppresses the welcome messages and
     * is shown as blocked input.
     */
    private MessageData.ConciergeState lastConciergeState;

    ConciergeAdapter mAdapter;
    /**
     * The self-reposting polling tick; built by initHandler and removed by cancelHandler.
     */
    private Runnable mRunnable;

    private EventBus bus;

    /**
     * Chooses the send-button path: processMessage when true, handleRegistration otherwise. It
     * becomes true from a stored register or after a successful server registration.
     */
    private boolean mIsRegistered;
    private View bottomContainer;
    /**
     * The single status bubble shown while input is blocked; kept so it can be removed before a
     * new one is appended, which stops bubbles stacking up.
     */
    private Message offlineMessage;
    private View webViewContainer;
    private SharedPreferences prefs;
    /**
     * Read once in onViewCreated; every database query and every built message uses this id.
     */
    private int entityId;

    //region New chat
    View container;
    //endregion

    public static ConciergeFragment newInstance(Bundle arguments) {
        // Arguments are attached before the fragment is added, so they survive recreation of the
        // fragment.
        ConciergeFragment fragment = new ConciergeFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    public ConciergeFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_concierge, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(TAG, "View created");
        // Must be set before any interactor call below, because all of them filter by it.
        entityId = Entity.getEntity().getId();

        dbInteractor = BaseApp.interactorsFactory.getConciergeDbInteractor();
        serverInteractor = BaseApp.interactorsFactory.getConciergeServerInteractor();

        prefs = PreferencesManager.getSharedPreferences();

        // The cached state lets the screen block or unblock input before the first server poll
        // returns.
        lastConciergeState = Registry.getConciergeState();

        // This is to guarantee that we get back the date in UTC
        df.setTimeZone(new SimpleTimeZone(0, "UTC"));

        Registry.print();

        bus = EventBus.getDefault();
        // Paired with unregister in onDestroyView, so MessagesDataChanged reaches this fragment
        // only while its views exist.
        bus.register(this);

        container = view.findViewById(R.id.container);
        mListView = (ListView) view.findViewById(R.id.list);
        mEditView = (EditText) view.findViewById(R.id.enterText);
        mSendButton = (Button) view.findViewById(R.id.sendBtn);
        webViewContainer = view.findViewById(R.id.webviewContainer);
        bottomContainer = view.findViewById(R.id.buttons);

        // Views must be looked up first; initAdapter also needs container, which becomes the
        // parent for the off-screen WebViews.
        initViews();
        initAdapter();

        // Each step uses onSuccess. If one step fails, the later ones are skipped, so neither the
        // state nor the polling is set up.
        getRegister()
                .onSuccessTask(new Continuation<Void, Task<Boolean>>() {
                    @Override
                    public Task<Boolean> then(Task<Void> task) throws Exception {
                        return isChatLogEmpty();
                    }
                })
                .onSuccessTask(new Continuation<Boolean, Task<Void>>() {
                    @Override
                    public Task<Void> then(Task<Boolean> task) throws Exception {
                        boolean empty = task.getResult();

                        Log.d(TAG, "Is empty: " + empty);
                        // Example: an empty log with a state that does not block input gets the
                        // welcome prompts. An empty log with a null or blocking state gets nothing
                        // here; updateConciergeState then appends the offline bubble.
                        if (empty) {
                            if (lastConciergeState != null && !lastConciergeState.isUserInputBlocked()) {
                                addWelcomeMessages();
                            }
                            return Task.forResult(null);
                        } else {
                            return loadAndDisplayMessages();
                        }
                    }
                })
                .onSuccess(new Continuation<Void, Void>() {
                    @Override
                    public Void then(Task<Void> task) throws Exception {
                        // Applied after the messages are loaded, so the offline bubble lands below
                        // them.
                        updateConciergeState(lastConciergeState);
                        // Polling starts only once the whole chain has succeeded, which keeps
                        // ticks from running before the adapter has content.
                        initHandler();
                        return null;
                    }
                });
    }

    /**
     * Treats a log that holds only the two welcome rows as empty: two messages, the first with
     * hasClarice and from the server, the second from the server. In that case the rows are
     * deleted so the welcome can be added again without duplicates. For example, [welcome,
     * ask-for-name] is wiped and gives true, while three messages give false. waitForCompletion
     * blocks this continuation until the delete finishes.
     */
    public Task<Boolean> isChatLogEmpty() {
        return dbInteractor.getMessages(entityId, Constants.MESSAGES_LIMIT).onSuccess(new Continuation<List<CMessage>, Boolean>() {
            @Override
            public Boolean then(Task<List<CMessage>> task) throws Exception {
                List<CMessage> messages = task.getResult();
                boolean onlyHasWelcome = messages.size() == 2
                        && messages.get(0).hasClarice()
                        && messages.get(0).isFromServer()
                        && messages.get(1).isFromServer();

                if (onlyHasWelcome) {
                    dbInteractor.cleanAllMessages().waitForCompletion();
                }

                return messages.isEmpty() || onlyHasWelcome;
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(TAG, "Closing the handler");
        // Removing the tick stops later polls from touching views that are being torn down.
        cancelHandler();
        bus.unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The background concierge service is cancelled in onStart and initialised again here. It
        // is therefore stopped from the time this fragment starts until it is destroyed.
        BaseApp.initConciergeService();
    }

    @Override
    public void onStart() {
        super.onStart();

        BaseApp.cancelConciergeService();
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // A host that is not a ConciergeActivity only logs the cast failure, and back presses then
        // never reach removeWebView.
        try {
            ((ConciergeActivity) activity).setListener(this);
        } catch (ClassCastException ex) {
            Log.w(TAG, ex);
        }
    }

    /**
     * Sets mIsRegistered from whether a register row exists and copies its fields into
     * ConciergeUtils storage. The register's password is saved as the phone number, so
     * hasPhoneNumber is true afterwards.
     */
    private Task<Void> getRegister() {
        return dbInteractor.getRegister(entityId)
                .onSuccess(new Continuation<Register, Void>() {
                    @Override
                    public Void then(Task<Register> task) throws Exception {
                        Register register = task.getResult();
                        mIsRegistered = register != null;
                        Log.d(TAG, "Is Registered: " + mIsRegistered);
                        if (register != null) {
                            ConciergeUtils.savePhoneNumber(register.getPassword());
                            ConciergeUtils.saveUsername(register.getName());
                            ConciergeUtils.saveId(register.getConciergeId());
                        }

                        return null;
                    }
                });
    }

    /**
     * The welcome is saved with id 1. After it, the dialogue asks for whichever detail is missing
     * first: the name, then the phone number. When both are stored, no prompt is added.
     */
    private void addWelcomeMessages() {
        Log.d(TAG, "Add welcome messages");
        Message message = buildMessageFromServer(Localization.tf("Label_wdaa_concierge_msg_welcome"));
        message.hasClarice(true);
        addMessage(message, 1);

        if (!ConciergeUtils.hasUsername()) {
            askForName();
        } else if (!ConciergeUtils.hasPhoneNumber()) {
            askForPhoneNumber();
        }
    }

    private void initViews() {
        // Chat background as white
        container.setBackgroundColor(Color.WHITE);
        mListView.setBackgroundColor(Color.WHITE);
        
        mEditView.setHint(Localization.tf("Label_wdaa_concierge_input_placeholder_text"));
        mEditView.setTextColor(Configuration.getMainTextColor());
        BaseApp.theme().setColorsOnButtonOverWhite(mSendButton);
        mSendButton.setText(Localization.tf("Label_wdaa_concierge_screen_sendbutton"));
        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed text that turns out empty, such as only spaces, is ignored entirely, and
                // the field is not cleared.
                String message = mEditView.getText().toString().trim();
                if (message.length() != 0) {
                    if (mIsRegistered) {
                        processMessage(message);
                    } else {
                        handleRegistration(message);
                    }
                    // Scrolling and clearing happen on both paths, once the message has been
                    // handed off.
                    scrollToBottom(true);
                    mEditView.getText().clear();
                }
            }
        });
        mListView.setOnScrollListener(mScrollListener);

        webViewContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "Clicked webview container");
                removeWebView();
            }
        });

        Log.d(TAG, "Views initialized");
    }

    private void initAdapter() {
        // The layout id only serves the base adapter; the generator uses container as the parent
        // for its hidden WebViews.
        mAdapter = new ConciergeAdapter(getActivity(), R.layout.concierge_message_left, new ArrayList<Message>(), new ScreenshotGenerator((ViewGroup) container));

        mAdapter.setLinkClickedListener(new ConciergeAdapter.OnClickLinkListener() {
            @Override
            public void linkClicked(String url) {

                Log.d(TAG, "Open url: " + url);

                // The container is made visible before the transaction. The back-stack entry is
                // what lets removeWebView pop the page again.
                webViewContainer.setVisibility(View.VISIBLE);

                FragmentManager fm = getChildFragmentManager();
                fm.beginTransaction()
                        .replace(R.id.webviewContainer, WebViewFragment.newInstance(url), WebViewFragment.class.getName())
                        .addToBackStack(WebViewFragment.class.getName())
                        .commit();
            }
        });

        mListView.setAdapter(mAdapter);
        Log.d(TAG, "Adapter initialized");

    }

    private void askForName() {
        addMessage(buildMessageFromServer(Localization.tf("Label_wdaa_concierge_msg_askforname")), null);
    }

    private void askForPhoneNumber() {
        addMessage(buildMessageFromServer(Localization.tf("Label_wdaa_concierge_msg_askforphone")), null);
    }

    /**
     * Posting to the list defers the scroll until after pending adapter changes have been laid
     * out. The null check covers a view that is gone by then.
     */
    private void scrollToBottom(final boolean smooth) {
        mListView.post(new Runnable() {
            @Override
            public void run() {
                if (mListView != null) {
                    if (smooth) {
                        mListView.smoothScrollToPosition(mAdapter.getCount() - 1);
                    } else {
                        mListView.setSelection(mAdapter.getCount() - 1);
                    }
                }
            }
        });
    }

    @Override
    public boolean onBackPressed() {
        return removeWebView();
    }

    /**
     * Returns true only when a fragment occupied the web view container, in which case it pops the
     * fragment and hides the container. onBackPressed passes this result on, so the press counts
     * as consumed only when a page was closed.
     */
    private boolean removeWebView() {
        boolean removed = false;

        FragmentManager fm = getChildFragmentManager();
        Fragment f = fm.findFragmentById(R.id.webviewContainer);
        if (f != null) {
            Log.d(TAG, "Pop webview fragment");
            fm.popBackStack();
            webViewContainer.setVisibility(View.GONE);
            removed = true;
        }
        return removed;
    }

    /**
     * The user message is shown and saved as pending. Its new row id is kept, the text goes to the
     * server, and the row is then updated with the server's reply. On success a
     * MessagesDataChanged event reloads the list from the database. On any failure along the
     * chain, a pending flag is stored in preferences and an error toast is shown.
     */
    private void processMessage(final String message) {
        Log.d(TAG, "Processing message");
        isMakingRequest = true;

        // Carries the database row id from the first continuation to the update step.
        final Capture<Integer> messageIdCapture = new Capture<>();
        Task<Integer> task = addMessage(buildMessageFromUser(message), null);
        task.onSuccessTask(new Continuation<Integer, Task<Message>>() {
            @Override
            public Task<Message> then(Task<Integer> task) throws Exception {
                int messageId = task.getResult();
                messageIdCapture.set(messageId);
                Log.d(TAG, "Written in db with ID: " + messageId);
                return serverInteractor.sendMessage(message);
            }
        })
                .onSuccessTask(new Continuation<Message, Task<Void>>() {
                    @Override
                    public Task<Void> then(Task<Message> task) throws Exception {
                        Log.d(TAG, "Sent message with success " + task.getResult());
                        return dbInteractor.updateMessage(messageIdCapture.get(), task.getResult());
                    }
                })
                .continueWith(new Continuation<Void, Void>() {
                    @Override
                    public Void then(Task<Void> task) throws Exception {
                        if (task.isFaulted()) {
                            Log.d(TAG, "Task is faulted message not sent");
                            // This is the only place in this file that writes the pending flag.
                            prefs.edit().putBoolean("has_pending_messages", true).apply();
                            toastError(task);
                        } else {
                            StatisticConstants.Chat.post(Registry.getConciergeId());
                            Log.d(TAG, "Updated with success notify");
                            bus.post(new MessagesDataChanged());
                        }

                        // Cleared in the continueWith, which runs after success and after failure,
                        // so polling resumes either way.
                        isMakingRequest = false;

                        return null;
                    }
                })
                .continueWith(TaskUtils.LogErrorContinuation);
    }

    /**
     * A VolleyError shows up to two toasts: its cause's message, if there is a cause, then its own
     * message. An IOException shows one toast, and other errors show none.
     */
    public void toastError(Task<Void> task) {
        Exception taskError = task.getError();
        if (taskError instanceof VolleyError) {
            Throwable cause = taskError.getCause();
            if (cause != null) {
                CodeUtils.toast(cause.getMessage());
            }
            CodeUtils.toast(taskError.getMessage());
        } else if (taskError instanceof IOException) {
            CodeUtils.toast(taskError.getMessage());
        }
    }

    /**
     * The UI is refreshed only when ConciergeUtils reports that the state changed. This avoids
     * re-appending the offline bubble on every poll.
     */
    private void checkConciergeState(MessageData.ConciergeState state) {
        if (ConciergeUtils.checkConciergeStateDiffers(state)) {
            updateConciergeState(state);
        }
    }

    private void updateConciergeState(final @Nullable MessageData.ConciergeState state) {
        Log.d(TAG, "Update UI for state: " + state);

        // A null state counts as blocked; its bubble text is then "Offline" instead of the state's
        // message.
        final boolean userInputBlocked = (state == null || state.isUserInputBlocked());

        // Posted to the handler because callers run inside task continuations, while the views
        // must be changed on that handler's thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (userInputBlocked) {
                    bottomContainer.setAlpha(0.5f);
                    mEditView.setEnabled(false);
                    // The old bubble is removed before the new one is added, so repeated blocked
                    // states leave exactly one bubble from this path.
                    if (offlineMessage != null) {
                        mAdapter.remove(offlineMessage);
                    }
                    offlineMessage = buildMessageFromServer(state != null ? state.getMessage() : "Offline");
                    mAdapter.appendMessage(offlineMessage);
                } else {
                    bottomContainer.setAlpha(1.0f);
                    mEditView.setEnabled(true);
                    // has offline messages
                    if (offlineMessage != null) {
                        mAdapter.remove(offlineMessage);
                        offlineMessage = null;
                        // If removing the offline bubble leaves the list empty, the welcome
                        // prompts are added again, and saved again as well.
                        if (mAdapter.isEmpty())
                            addWelcomeMessages();
                    }
                }
                scrollToBottom(true);
            }
        });
    }

    /**
     * Undoes a failed registration: clears the stored name, phone and id, deletes every stored
     * message, then reloads the now-empty list.
     */
    private void revertRegister() {
        ConciergeUtils.clearSavedData();
        dbInteractor.cleanAllMessages().onSuccess(new Continuation<Void, Object>() {
            @Override
            public Object then(Task<Void> task) throws Exception {
                loadAndDisplayMessages();
                return null;
            }
        });
    }

    public Task<Void> loadAndDisplayMessages() {
        return dbInteractor.getMessages(entityId, Constants.MESSAGES_LIMIT).onSuccess(new Continuation<List<CMessage>, Void>() {
            @Override
            public Void then(Task<List<CMessage>> task) throws Exception {
                displayMessages(task.getResult());

                return null;
            }
        });
    }

    /**
     * Text typed before registration fills in one detail per submission: the name first, then the
     * phone number. Both are validated, and invalid input gets an error bubble. User text here is
     * saved as not pending, since it is never sent as chat. Once both details are stored, the user
     * is registered on the server.
     */
    private void handleRegistration(String message) {
        if (!mIsRegistered) {
            Log.d(TAG, "Handling registration");
            addMessage(buildMessageFromUser(message, false), null);
            if (!ConciergeUtils.hasUsername()) {
                if (NAME_REGEX.matcher(message).matches()) {
                    ConciergeUtils.saveUsername(message);
                    askForPhoneNumber();
                    StatisticConstants.Chat.registerName(message);
                } else {
                    addMessage(buildMessageFromServer(Localization.tf("Label_wdaa_concierge_msg_invalidname")), null);
                }
            } else if (!ConciergeUtils.hasPhoneNumber()) {
                Matcher m = Patterns.PHONE.matcher(message);
                // Patterns.PHONE must match the whole text, which must also be longer than 6
                // characters. For example "+1 555 0100 22" matches, and digitsAndPlusOnly stores
                // "+1555010022".
                if (m.matches() && message.length() > 6) {
                    String mPhoneNumber = Patterns.digitsAndPlusOnly(m);
                    ConciergeUtils.savePhoneNumber(mPhoneNumber);
                    StatisticConstants.Chat.registerPhone(mPhoneNumber);
                } else {
                    addMessage(buildMessageFromServer(Localization.tf("Label_wdaa_concierge_msg_invalidphone")), null);
                }
            }

            // Checked after every submission. Saving a name when a phone number is already stored
            // therefore registers at once.
            if (ConciergeUtils.hasPhoneNumber() && ConciergeUtils.hasUsername()) {
                Log.d(TAG, "We have both register user");
                // On success the push token is registered, mIsRegistered is set, and messages
                // older than now are fetched, saved and appended on the UI thread. The fetch chain
                // is not returned, so its failures do not reach the continueWith below. Only a
                // failure of registerUser or of this continuation triggers revertRegister.
                serverInteractor.registerUser()
                        .onSuccess(new Continuation<RegisterRes, Void>() {
                            @Override
                            public Void then(Task<RegisterRes> task) throws Exception {
                                // Register just after a successfull registration of user
                                Utils.registerPushToken(getActivity());
                                mIsRegistered = true;
                                serverInteractor.getOlderMessagesFromServer(new Date())
                                        .onSuccess(new Continuation<MessageData, List<Message>>() {
                                            @Override
                                            public List<Message> then(Task<MessageData> task) throws Exception {
                                                return saveMessagesAndState(task.getResult());
                                            }
                                        })
                                        .onSuccess(new Continuation<List<Message>, Void>() {
                                            @Override
                                            public Void then(Task<List<Message>> task) throws Exception {
                                                mAdapter.appendMessage(task.getResult());
                                                scrollToBottom(true);
                                                return null;
                                            }
                                        }, Task.UI_THREAD_EXECUTOR);
                                return null;
                            }
                        })
                        .continueWith(new Continuation<Void, Void>() {
                            @Override
                            public Void then(Task<Void> task) throws Exception {
                                if (task.isFaulted()) {
                                    revertRegister();
                                    Log.d(TAG, "There was an error with the operation " + task.getError().toString());
                                }
                                return null;
                            }
                        });
            }
        }
    }

    /**
     * The first tick runs after 1000 ms, then every Constants.REPEAT_TIME. An exception thrown
     * before postDelayed ends the loop, because the catch does not repost.
     */
    private void initHandler() {
        mRunnable = new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Checking for new messages");

                try {
                    // A tick that finds a send in flight skips its check; the next tick is posted
                    // either way.
                    if (isMakingRequest) {
                        Log.d(TAG, "Already requesting... bailing out.");
                    } else {
                        update();
                    }
                    handler.postDelayed(mRunnable, Constants.REPEAT_TIME);
                } catch (final Exception e) {
                    Log.w(TAG, e);
                }
            }
        };

        handler.postDelayed(mRunnable, 1000);
    }

    /**
     * Asks the server for messages newer than the last stored message date. It saves them and any
     * state change, then appends them on the UI thread only when there are some. Errors end up in
     * the logging continuation.
     */
    public Task<Void> update() {
        return dbInteractor.getLastMessageDate()
                .onSuccessTask(new Continuation<Date, Task<MessageData>>() {
                    @Override
                    public Task<MessageData> then(Task<Date> task) throws Exception {
                        return serverInteractor.getNewMessagesFromServer(task.getResult());
                    }
                })
                .onSuccess(new Continuation<MessageData, List<Message>>() {
                    @Override
                    public List<Message> then(Task<MessageData> task) throws Exception {
                        return saveMessagesAndState(task.getResult());
                    }
                })
                .onSuccess(new Continuation<List<Message>, Void>() {
                    @Override
                    public Void then(Task<List<Message>> task) throws Exception {
                        if (!task.getResult().isEmpty()) {
                            mAdapter.appendMessage(task.getResult());
                            scrollToBottom(true);
                        }
                        return null;
                    }
                }, Task.UI_THREAD_EXECUTOR)
                .continueWith(TaskUtils.LogErrorContinuation);
    }

    private void cancelHandler() {
        // Only the pending tick is removed; an update already in flight still completes.
        if (handler != null)
            handler.removeCallbacks(mRunnable);
    }

    /**
     * Chat messages start as pending; the two-argument form lets registration replies pass false.
     */
    private Message buildMessageFromUser(String message) {
        return buildMessageFromUser(message, true);
    }

    private Message buildMessageFromUser(String message, boolean isPending) {
        return Message.builder()
                .message(message)
                .date(new Date())
                .isFromUser(true)
                .isPending(isPending)
                .entityId(entityId)
                .build();
    }

    private Message buildMessageFromServer(String message) {
        return Message.builder()
                .message(message)
                .date(new Date())
                .isFromUser(false)
                .isPending(false)
                .entityId(entityId)
                .build();
    }

    /**
     * Shows the message at once and then saves it. The returned task yields the saved row id,
     * which processMessage uses for its later update.
     */
    private Task<Integer> addMessage(Message message, Integer id) {
        mAdapter.appendMessage(message);
        return dbInteractor.saveMessage(createDbMessage(message, id).build());
    }

    @NonNull
    private CMessageBuilder createDbMessage(Message message, Integer id) {
        CMessageBuilder builder = new CMessageBuilder();
        if (message.isFromUser()) {
            builder.setMessageUserName(Registry.getConciergeUserName());
        }

        if (id != null) {
            builder.setId(id);
        }

        builder.setMessage(message.getMessage())
                .setIsFromUser(message.isFromUser())
                .hasClarice(message.hasClarice())
                .setEntityId(message.getEntityId())
                .setMessageDate(message.getDate().getTime())
                .setMessageState(1)
                .setDeviceIdentifier(Registry.getDeviceId())
                .setIsPending(message.isPending());

        return builder;
    }

    /**
     * EventBus callback: reloads the messages from the database.
     *
     * @param e event
     */
    public void onEventMainThread(MessagesDataChanged e) {
        Log.d(TAG, "Received message data changed event");

        loadAndDisplayMessages();
    }


    /**
     * Replaces all adapter content instead of appending, then jumps to the bottom without
     * animation.
     */
    public void displayMessages(List<CMessage> cMessages) {
        List<Message> messagesList;

        if (cMessages.isEmpty()) {
            messagesList = new ArrayList<>();
        } else {
            Log.d(TAG, "Gonna add " + cMessages.size() + " messages to list");
            CMessage cMessage = cMessages.get(cMessages.size() - 1);
            Log.d(TAG, "Last message date " + cMessage.getDateAsString());
            for (CMessage message: cMessages) {
                Log.d(TAG, "-> " + message.toStringMin());
            }

            messagesList = MessageMapper.fromCMessage(cMessages);
        }
        mAdapter.setMessagesAndUpdate(messagesList);

        scrollToBottom(false);
    }


    @NonNull
    public List<Message> saveMessagesAndState(MessageData data) {
        List<Message> messages;
        checkConciergeState(data.getConciergeServiceState());
        messages = data.getMessages();
        if (messages.isEmpty()) {
            Log.d(TAG, "No new messages, return");
            messages = Collections.emptyList();
        } else {
            Log.d(TAG, "Got " + messages.size() + " messages from server");
            dbInteractor.convertAndSaveMessages(messages);
        }
        return messages;
    }

    /**
     * Pages older messages when the user scrolls up to the first row. loading starts as true and
     * is cleared on the first scroll-state change after the item count has grown. Example: 20
     * items, with previousTotal at 0, set loading to false and previousTotal to 20. Reaching row 0
     * while scrolling up triggers loadMore. After 10 rows are prepended, the count of 30 exceeds
     * 20 and clears loading again. A load that adds nothing leaves loading set, so no further load
     * fires.
     */
    private AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener() {

        private int previousTotal = 0;
        private boolean loading = true;
        private boolean scrollingUp;
        int visibleItemCount;
        int totalItemCount;
        int firstVisibleItem;

        @Override
        public void onScrollStateChanged(AbsListView absListView, int i) {
            isScrollingUp(absListView);

            visibleItemCount = mListView.getChildCount();
            totalItemCount = mAdapter.getCount();
            firstVisibleItem = mListView.getFirstVisiblePosition();

            if (loading && totalItemCount > previousTotal) {
                Log.d(TAG, "It's loading");
                loading = false;
                previousTotal = totalItemCount;
            }

            if (!loading && firstVisibleItem == 0 && scrollingUp) {
                Log.d(TAG, "Load More");
                loading = true;
                loadMore();
            }
        }

        @Override
        public void onScroll(AbsListView absListView, int i, int i1, int i2) {
            // ignore
        }

        // Compares the first visible position with the one seen last time. An unchanged position
        // keeps the previous direction.
        private void isScrollingUp(AbsListView list) {
            final int currentFirstVisibleItem = list.getFirstVisiblePosition();

            if (currentFirstVisibleItem > mLastFirstVisibleItem) {
                scrollingUp = false;
            } else if (currentFirstVisibleItem < mLastFirstVisibleItem) {
                scrollingUp = true;
            }

            mLastFirstVisibleItem = currentFirstVisibleItem;
        }

        private int mLastFirstVisibleItem;
    };

    /**
     * Uses the oldest displayed message, at adapter index 0, and parses its date string as UTC. It
     * queries the database with a limit of 10 and that timestamp. A date that cannot be parsed is
     * only logged, and nothing loads.
     */
    private void loadMore() {
        if (mAdapter != null && mListView != null && !mAdapter.isEmpty()) {
            final Message lastM = mAdapter.getItem(0);
            try {
                Log.d(TAG, "Load more for date: " + lastM.getMessageDate());
                long date = df.parse(lastM.getMessageDate()).getTime();
                dbInteractor.getMessages(entityId, 10L, date).onSuccess(new Continuation<List<CMessage>, Object>() {
                    @Override
                    public Object then(Task<List<CMessage>> task) throws Exception {
                        List<CMessage> cmessages = task.getResult();
                        Log.d(TAG, "Got " + cmessages.size() + " messages from db");
                        appendToStartOfList(MessageMapper.fromCMessage(cmessages));
                        return null;
                    }
                });
            } catch (ParseException e) {
                Log.w(TAG, e);
            }
        }
    }

    /**
     * Runs on the main looper because the database continuation has no executor.
     * setSelection(messages.size()) keeps the former first row in view: with 10 rows prepended, it
     * selects index 10.
     */
    private void appendToStartOfList(final List<Message> messages) {
        if (messages.isEmpty()) {
            Log.d(TAG, "No new messages");
        } else {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    mAdapter.appendStart(messages);
                    mListView.setSelection(messages.size());
                }
            });
        }
    }

    /**
     * Generates a screenshot from a webpage adding a WebView to the container provided in the constructor.
     * <p/>
     * It supports multiple requests and listeners for each URI and will only load the URI if it's not already doing it.
     */
    public static class ScreenshotGenerator {
        /**
         * Also used as the log tag for the hidden WebView callbacks below.
         */
        private static final String TAG = "ScreenshotGenerator";
        private ViewGroup container;
        /**
         * Maps each URI to the listeners still waiting for it; each list is emptied after the
         * bitmap is delivered, but the key stays.
         */
        private Map<String, List<OnScreenShotGenerated>> listeners;

        public ScreenshotGenerator(ViewGroup container) {
            this.container = container;
            listeners = new HashMap<>();
        }

        /**
         * Only the listener that makes the list size 1 starts a load; later callers for the same
         * URI just wait. Because notifyListeners empties the list, a request made after delivery
         * starts a fresh load.
         */
        public void generateScreenshot(final String uri, final OnScreenShotGenerated listener) {

            List<OnScreenShotGenerated> l = listeners.get(uri);

            if (l == null) {
                l = new ArrayList<>();
                l.add(listener);
            } else {
                l.add(listener);
            }
            listeners.put(uri, l);

            Log.d(TAG, "Listeners for url: " + uri + " size: " + l.size());

            if (l.size() == 1) {
                addWebView(uri, listener);
            }
        }

        /**
         * Every waiting listener gets the same Bitmap instance; the list is then emptied so later
         * requests trigger a new load.
         */
        private void notifyListeners(String uri, Bitmap b) {
            List<OnScreenShotGenerated> l = listeners.get(uri);
            for (OnScreenShotGenerated listener : l) {
                listener.onScreenShotGenerated(b);
            }
            l.clear();
        }

        /**
         * The title may arrive before the bitmap. The list is not emptied here, so the same
         * listeners still get the screenshot later.
         */
        private void notifyListenersTitleReceived(String url, String title) {
            List<OnScreenShotGenerated> l = listeners.get(url);
            for (OnScreenShotGenerated listener : l) {
                listener.onTitleReceived(title);
            }
        }

        @SuppressLint("SetJavaScriptEnabled")
        private void addWebView(final String uri, final OnScreenShotGenerated listener) {
            Log.d(TAG, "Add webview for uri: " + uri);

            WebView webView = new WebView(container.getContext());
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            webView.setLayoutParams(params);
            webView.setY(-pt.beware.wdaa.concierge.Utils.Utils.getScreenHeight(container.getContext()));
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new WebViewClient());
            webView.setWebChromeClient(new WebChromeClient() {

                private boolean loaded = false;

                @Override
                public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                    Log.d(TAG, "onJsConfirm");
                    result.confirm();
                    return true;
                }

                @Override
                public void onProgressChanged(WebView view, int newProgress) {

                    if (newProgress == 100 && listener != null && !loaded) {
                        loaded = true;
                        Log.d(TAG, "Get bitmap");
                        int w = view.getMeasuredWidth();
                        int h = view.getMeasuredHeight();

                        if (h > 0 && w > 0) {
                            // The bitmap matches the view's measured size and holds 4 bytes per
                            // pixel, since it is ARGB_8888.
                            Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

                            Canvas canvas = new Canvas(b);
                            view.draw(canvas);

                            Log.d(TAG, "Bitmap h: " + b.getHeight() + " w: " + b.getWidth());
                            notifyListeners(uri, b);
                            // The view is detached only after a successful capture.
                            container.removeView(view);
                        } else {
                            Log.d(TAG, "Width or height is zero");
                        }
                    }

                }

                @Override
                public void onReceivedTitle(WebView view, String title) {
                    super.onReceivedTitle(view, title);
                    Log.d(TAG, "Received title: " + title);
                    notifyListenersTitleReceived(uri, title);
                }
            });
            container.addView(webView);
            webView.loadUrl(uri);
        }

        public interface OnScreenShotGenerated {
            void onScreenShotGenerated(Bitmap bitmap);
            void onTitleReceived(String title);
        }
    }
}
