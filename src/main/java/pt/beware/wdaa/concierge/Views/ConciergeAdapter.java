/*
 * Turns a mutable list of chat messages into list rows. User messages get a right-hand bubble and
 * others a left-hand one, while in non-B2B mode messages flagged with clarice get a separately
 * inflated first-message view. For a non-user message containing a URL, the link is shortened to a
 * capitalised host name and made clickable, and a page screenshot with title is requested from the
 * fragment's ScreenshotGenerator and kept in an LRU cache keyed by URL. getView writes the
 * isFromUser field before setMessageContent reads it. The append methods change the list in place
 * and refresh the view, and a single-message append animates the newest row.
 */
package pt.beware.wdaa.concierge.Views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.util.LruCache;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renleren.common.utils.Log;
import com.renleren.common.utils.ResourceUtils;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pt.beware.wdaa.R;
import pt.beware.wdaa.common.EntityTheme;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.concierge.Pojos.Message;
import pt.beware.wdaa.concierge.Utils.Constants;
import pt.beware.wdaa.services.Configuration;

public class ConciergeAdapter extends ArrayAdapter<Message> {

    private static final String TAG = "ConciergeAdapter";
    private static final int FIRST_MESSAGE = 1;
    private static final Pattern urlPattern = Pattern.compile("(?:^|[\\W])((ht|f)tp(s?):\\/\\/|www\\.)(([\\w\\-]+\\.){1,}?([\\w\\-.~]+\\/?)*[\\p{Alnum}.,%_=?&#\\-+()\\[\\]\\*$~@!:/{};']*)", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static Calendar nowCal = Calendar.getInstance();
    /**
     * Held by reference: the append and remove methods change the caller's list directly, and
     * setMessages swaps it without refreshing the view.
     */
    private List<Message> messagesList;
    private int userColor = Color.parseColor("#D9DEE7");
    private int serverColor = EntityTheme.colorB2BorB2C(Color.parseColor("#F5F5F5"), Configuration.getSecondaryColor());
    /**
     * Set per row in getView and read by setMessageContent, so it only describes the row currently
     * being bound.
     */
    private boolean isFromUser;

    /**
     * Shared by setTime for both parsing and formatting in UTC, which is why its pattern is reset
     * before each parse.
     */
    private SimpleDateFormat df = new SimpleDateFormat(Constants.DATE_PATTERN, Locale.US);
    private boolean mShouldAnimate;
    private OnClickLinkListener mLinkClickedListener;
    private String url;
    private ConciergeFragment.ScreenshotGenerator screenshotGenerator;
    /**
     * Keyed by the normalised URL and sized in kilobytes of bitmap data.
     */
    private LruCache<String, WebviewPreview> mScreenshotCache;

    public void setLinkClickedListener(OnClickLinkListener linkClickedListener) {
        mLinkClickedListener = linkClickedListener;
    }

    public interface OnClickLinkListener {
        void linkClicked(String url);
    }

    public ConciergeAdapter(Context context, int resource, List<Message> objects, ConciergeFragment.ScreenshotGenerator sg) {
        super(context, resource, objects);
        messagesList = objects;
        df.setTimeZone(new SimpleTimeZone(0, "UTC"));
        screenshotGenerator = sg;
        initMemoryCache();
    }

    /**
     * Example: with a 64 MB heap, maxMemory is 65536 KB, so the cache holds up to 16384 KB of
     * screenshots and evicts the least recently used first.
     */
    private void initMemoryCache() {
        // Find the maximum amount of memory that this object can use.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // Use 1/4th of the available memory for this memory cache.
        final int cacheSize = maxMemory / 4;

        mScreenshotCache = new LruCache<String, WebviewPreview>(cacheSize) {

            protected int sizeOf(String key, WebviewPreview preview) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                int size = preview.getBitmap().getByteCount() / 1024;
                return size;
            }

        };

    }

    /**
     * Keeps the first preview stored for a key and discards a later one for the same URL; the
     * lookup also refreshes the entry's recency.
     */
    public void addPreviewToMemoryCache(String key, WebviewPreview val) {
        if (getPreviewFromMemCache(key) == null) {
            mScreenshotCache.put(key, val);
        }
    }

    public WebviewPreview getPreviewFromMemCache(String key) {
        return mScreenshotCache.get(key);
    }

    @Override
    public int getCount() {
        return messagesList != null ? messagesList.size() : 0;
    }

    @Override
    public Message getItem(int position) {
        return messagesList != null ? messagesList.get(position) : null;
    }

    @Override
    public int getItemViewType(int position) {
        Message m = getItem(position);
        // Clarice messages take type 2 whatever their sender, so they never share recycled views
        // with the left (1) or right (0) bubbles.
        return m.hasClarice() ? 2 : m.isFromUser() ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Message message = getItem(position);
        MessageHolder holder = new MessageHolder();
        //If it has clarice and is login in b2c return clarice view
        if (!Registry.isB2B() && message.hasClarice()) return getClariceView(message, parent);
        else {
            isFromUser = message.isFromUser();
            // A recycled view comes from the same view type, so its holder matches the left or
            // right layout chosen here; only new views need their children looked up and styled.
            if (convertView == null) {
                int layout = isFromUser ? R.layout.concierge_message_right : R.layout.concierge_message_left;
                convertView = LayoutInflater.from(getContext())
                                            .inflate(layout, parent, false);
                holder.container = (RelativeLayout) convertView.findViewById(R.id.innerContainer);
                holder.message = (TextView) convertView.findViewById(R.id.message);
                holder.date = (TextView) convertView.findViewById(R.id.time);
                holder.miniWebView =
                        (ImageView) convertView.findViewById(R.id.miniWebView);
                holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progress);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.miniWebViewContainer = convertView.findViewById(R.id.miniWebViewContainer);

                holder.title.setTextColor(Configuration.getSubtitleColor());
                holder.title.setMaxLines(2);
                holder.title.setEllipsize(TextUtils.TruncateAt.END);
                holder.title.setTypeface(holder.title.getTypeface(), Typeface.BOLD);

                holder.date.setTextColor(Color.parseColor("#D0D4DB"));
                holder.date.setTextSize(11);
                holder.date.setTypeface(holder.date.getTypeface(), Typeface.BOLD);
                convertView.setTag(holder);
            } else {
                holder = (MessageHolder) convertView.getTag();
            }
            // Tinting runs on every bind because a recycled view still carries the bubble from its
            // previous row.
            if (isFromUser) tintDrawable(holder, userColor);
            else tintDrawable(holder, serverColor);
            Log.d(TAG, "@getView: " + message.getMessageDate() + " > " + message.getMessage());
            setMessageContent(holder, message.getMessage());
            setTime(holder.date, message.getMessageDate());
            // Only the last row animates, and only after appendMessage(Message) set the flag;
            // animate clears it so the next rebind does not replay.
            if (isLastPos(position) && mShouldAnimate) animate(convertView);
            return convertView;
        }
    }

    private boolean isLastPos(int currentPos) {
        return currentPos == getCount() - 1;
    }

    /**
     * find() stops at the first match, so only the first link in a message is processed; user
     * messages show plain text and hide the preview area.
     */
    private void setMessageContent(final MessageHolder holder, String message) {
        Matcher matcher = urlPattern.matcher(message);
        boolean hasUrl = matcher.find();
        if (!isFromUser && hasUrl) processUrl(holder, matcher, message);
        else {
            holder.message.setText(message);
            if (holder.miniWebViewContainer != null) holder.miniWebViewContainer.setVisibility(View.GONE);
        }
    }

    private void processUrl(final MessageHolder holder, Matcher matcher, String message) {
        final int matchStart = matcher.start(1);
        final int matchEnd = matcher.end();
        url = message.substring(matchStart, matchEnd);

        if (!url.startsWith("http://") && !url.startsWith("https://")) url = "http://" + url;

        Log.d(TAG, "Process URL: " + url);

        String host = getHost(url);
        String modifiedMessage = getMessageWithHost(message, url, matchStart, matchEnd);
        // The clickable span reads the URL from this tag when tapped.
        holder.message.setTag(url);
        holder.message.setMovementMethod(LinkMovementMethod.getInstance());

        SpannableString spanString;
        if (host.isEmpty() || modifiedMessage == null) {
            spanString = new SpannableString(message);
            spanString.setSpan(new MyClickableSpan(mLinkClickedListener), matchStart, matchEnd, 0);
        } else {
            spanString = new SpannableString(modifiedMessage);
            spanString.setSpan(new MyClickableSpan(mLinkClickedListener), matchStart, matchStart + host.length(), 0);
        }
        holder.message.setText(spanString);
        holder.miniWebViewContainer.setVisibility(View.VISIBLE);
        // The image stays invisible while the spinner shows, until showScreenshot fades it in.
        holder.miniWebView.setVisibility(View.INVISIBLE);
        // Marks which URL this recycled row now shows; screenshot callbacks compare against it
        // before touching the views.
        holder.miniWebView.setTag(url);
        holder.progressBar.setVisibility(View.VISIBLE);
        holder.miniWebView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mLinkClickedListener != null) mLinkClickedListener.linkClicked((String) view.getTag());
            }
        });
        getScreenshot(url, holder);
    }

    private void getScreenshot(final String url, final MessageHolder holder) {
        // Cleared first so a recycled row never shows the previous link's title while it waits.
        holder.title.setText(null);
        WebviewPreview preview = getPreviewFromMemCache(url);
        if (preview != null) {
            Log.d(TAG, "We have a bitmap in cache");
            showScreenshot(holder, preview.getBitmap());
            if (preview.getTitle() != null) {
                holder.title.setText(preview.getTitle());
                holder.title.setVisibility(View.VISIBLE);
            }
        } else {
            screenshotGenerator.generateScreenshot(url,
                    new ConciergeFragment.ScreenshotGenerator.OnScreenShotGenerated() {

                        // Title kept for the cache entry; only a title that arrives before the
                        // bitmap is stored with it.
                        private String mTitle;

                        @Override
                        public void onScreenShotGenerated(Bitmap bm) {
                            Log.d(TAG, "Screenshot generated w: " + bm.getWidth() + " h: " + bm.getHeight());
                            // The row may have been rebound to another message since the request,
                            // so the image is shown only if the tag still matches; the cache is
                            // filled either way, so a later bind shows the image at once.
                            if (url.equals(holder.miniWebView.getTag())) showScreenshot(holder, bm);
                            addPreviewToMemoryCache(url, new WebviewPreview(bm, mTitle));
                        }

                        @Override
                        public void onTitleReceived(String title) {
                            mTitle = title;
                            if (url.equals(holder.miniWebView.getTag())) holder.title.setText(title);
                        }
                    });
        }
    }

    private void showScreenshot(MessageHolder holder, Bitmap bm) {
        holder.progressBar.setVisibility(View.GONE);
        holder.miniWebView.setVisibility(View.VISIBLE);
        // Starting from alpha 0, the image fades in over 350 ms.
        holder.miniWebView.setAlpha(0);
        holder.miniWebView.setScaleType(ImageView.ScaleType.FIT_XY);
        holder.miniWebView.setImageDrawable(new BitmapDrawable(bm));
        holder.miniWebView.animate().alpha(1).setDuration(350).start();
        holder.title.setVisibility(View.VISIBLE);
    }

    /**
     * Returns the message with the matched URL replaced by its capitalised host, or null on
     * failure; an empty host makes substring(0, 1) throw, which is how processUrl ends up keeping
     * the original text.
     */
    private String getMessageWithHost(String message, String url, int matchStart, int matchEnd) {
        String modifiedMessage = null;
        try {
            String host = getHost(url);
            host = host.substring(0, 1).toUpperCase() + host.substring(1);
            String newMessage = "";
            if (matchStart > 0) newMessage += message.substring(0, matchStart);
            newMessage += host;
            if (message.length() > matchEnd) newMessage += message.substring(matchEnd);
            modifiedMessage = newMessage;
            Log.d(TAG, "Modified message: " + newMessage);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return modifiedMessage;
    }

    private String getHost(String url) {
        try {
            Log.d(TAG, "URL: " + url);
            URL myUrl = new URL(url);
            String host = myUrl.getHost();
            if (host != null && host.length() > 0) {
                String[] s = host.split("\\.");
                if (s.length == 2) host = s[0];
                else if (s.length > 2) host = s[1];
            }
            Log.d(TAG, "Host: " + host);
            return host;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Inflates a fresh view every time, ignoring recycling, and fills only message and time,
     * tinted with the secondary color.
     */
    private View getClariceView(Message message, ViewGroup parent) {
        Log.d(TAG, "Get clarice view");
        MessageHolder holder = new MessageHolder();

        int layout = R.layout.concierge_message_first;
        View convertView = LayoutInflater.from(getContext()).inflate(layout, parent, false);
        holder.message = (TextView) convertView.findViewById(R.id.message);
        holder.date = (TextView) convertView.findViewById(R.id.time);

        holder.message.setText(message.getMessage());
        holder.date.setTextColor(Color.parseColor("#D0D4DB"));
        holder.date.setTextSize(11);
        holder.date.setTypeface(holder.date.getTypeface(), Typeface.BOLD);
        setTime(holder.date, message.getMessageDate());
        tintDrawable(holder, Configuration.getSecondaryColor());
        convertView.setTag(holder);
        return convertView;
    }

    public void setMessages(List<Message> messagesList) {
        this.messagesList = messagesList;
    }

    public void setMessagesAndUpdate(List<Message> messagesList) {
        this.messagesList = messagesList;
        notifyDataSetChanged();
    }

    /**
     * Only this single-message append turns on the insertion animation.
     */
    public void appendMessage(Message message) {
        Log.d(TAG, "Appending message: " + message);
        this.messagesList.add(message);
        mShouldAnimate = true;
        notifyDataSetChanged();
    }

    public void appendMessage(List<Message> messages) {
        this.messagesList.addAll(messages);
        notifyDataSetChanged();
    }

    @Override
    public void remove(Message message) {
        this.messagesList.remove(message);
        notifyDataSetChanged();
    }

    public List<Message> getMessages() {
        return messagesList;
    }

    /**
     * Inserts earlier messages at the top, ahead of the existing ones and in their given order.
     */
    public void appendStart(List<Message> newMessages) {
        this.messagesList.addAll(0, newMessages);
        Log.d(TAG, "Messages: " + messagesList);
        notifyDataSetChanged();
    }

    private void tintDrawable(MessageHolder holder, int color) {
        try {
            // mutate gives this bubble its own drawable state, so the color filter does not spread
            // to other rows using the same resource.
            Drawable ballon = getContext().getResources()
                                          .getDrawable(R.drawable.ballon);
            if (ballon != null) ballon.mutate().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
            ResourceUtils.setBackground(holder.message, ballon);
        } catch (Resources.NotFoundException e) {
            Log.e(TAG, "Resource not found");
            holder.message.setBackgroundColor(color);
        }
    }

    private void setTime(TextView tv, String messageDate) {
        nowCal.setTimeInMillis(System.currentTimeMillis());
        try {
            // Resets the parse pattern because the previous call left the output pattern applied
            // to this shared formatter.
            df.applyPattern(Constants.DATE_PATTERN);
            Date date = df.parse(messageDate);
            Calendar eventCal = Calendar.getInstance();
            eventCal.setTime(date);
            String outDate;
            // The month is formatted with the rest, in the same zone.
            String outFormat = "MMM dd, yyyy HH:mm";
            df.applyPattern(outFormat);
            outDate = df.format(eventCal.getTime());
            tv.setText(outDate);
        } catch (Exception e) {
            Log.e(TAG, "Error parsing: " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Fields absent from a layout stay null; the clarice layout fills only message and date.
     */
    static class MessageHolder {
        RelativeLayout container;
        TextView message;
        TextView date;
        ImageView miniWebView;
        ProgressBar progressBar;
        TextView title;
        View miniWebViewContainer;
    }

    private void animate(final View target) {
        Log.d(TAG, "Animate insertion");
        // Waits for the next pre-draw so the row is laid out before the animation starts; the
        // listener removes itself so it runs once.
        target.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                target.getViewTreeObserver().removeOnPreDrawListener(this);
                YoYo.with(Techniques.FadeInUp).duration(500).playOn(target);
                return true;
            }
        });
        mShouldAnimate = false;
    }

    /**
     * Static, with its listener passed in, so the span holds no reference to the adapter.
     */
    private static class MyClickableSpan extends ClickableSpan {
        private OnClickLinkListener mListener;

        public MyClickableSpan(OnClickLinkListener mListener) {
            this.mListener = mListener;
        }

        @Override
        public void onClick(View tv) {
            if (mListener != null) mListener.linkClicked((String) tv.getTag());
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Links are drawn blue and underlined whatever the theme.
            ds.setColor(Color.BLUE);
            ds.setUnderlineText(true);
        }
    }

    /**
     * Pairs a screenshot with its page title, which may be null, for the cache.
     */
    private static class WebviewPreview {
        private Bitmap bitmap;
        private String title;


        public WebviewPreview(Bitmap bitmap, String title) {
            this.bitmap = bitmap;
            this.title = title;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public String getTitle() {
            return title;
        }
    }

}
