package core.classes.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import async.Executor;
import async.ParallelExecutor;

import core.managers.CanaryCoreContextManager;
import core.shared.CCImageManagerAndroid;

import io.dallelin.android.R;

import java.lang.ref.WeakReference;
import java.util.Observer;

import managers.CanaryCoreImageManager;
import managers.CanaryCoreNotificationService;

import objects.CCContact;
import objects.CCNullSafety;

/*
/ View Description: Overrides image view to associate a single contact and update automatically
/                   when icon is downloaded, or needs to update.
*/
public class RoundedImageView
        extends AppCompatImageView
{
    public RoundedImageView(Context context)
    {
        super(context);
        initializeObserver();
    }

    public RoundedImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initializeObserver();
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initializeObserver();
    }

    /*
    / Variables
    */
    private Observer observer;

    private CCContact contact;

    private int explicitBGColor = 0;

    private boolean isRefreshing;

    private boolean needsRefresh;

    /*
    / Method: initializeObserver
    / Description: Initializes an observer to watch for when the image is downloaded.
    */
    private void initializeObserver()
    {
        //make sure that we have a clean sheet before we use it
        setBackgroundColor(CanaryCoreContextManager.kApplicationContext().getColor(R.color.transparent));

        //Weak reference to manage memory between view
        final WeakReference<RoundedImageView> selfReference = new WeakReference<>(this);
        //Handy observer that will watch specifically for updates to the icon.
        observer = (observable, o) ->
        {
            if (o instanceof String)
            {
                String mailbox = (String) o;
                final RoundedImageView self = selfReference.get();

                if (self != null && self.contact != null)
                {
                    if (self.contact.mailbox().equalsIgnoreCase(mailbox))
                    {
                        self.refreshImage();
                    }
                }
            }
        };

        // Added at construction and again on every attach, and removed on detach.
        CanaryCoreNotificationService.kNotifications().addObserver(CanaryCoreNotificationService.avatarDownloaded, observer);
    }

    /*
    / Method: completeRefreshing
    / Description: Marks refreshing as done and refreshes again if a refresh is pending.
    */
    public void completeRefreshing()
    {
        // The lock guards the two flags. A pending refresh is posted to the main thread instead of
        // running inline under the lock.
        synchronized (this)
        {
            isRefreshing = false;

            if (needsRefresh)
            {
                Executor.executeOnMainThread(this::refreshImage);
            }
        }
    }

    /*
    / Method: onAttachedToWindow
    / Description: Adds observer to get notified when a new contact icon image is saved
    */
    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        //reusability
        if (observer == null)
            initializeObserver();
        else
            CanaryCoreNotificationService.kNotifications().addObserver(CanaryCoreNotificationService.avatarDownloaded, observer);
    }

    /*
    / Method: onDetachedFromWindow
    / Description: Removes observer.
    */
    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        if (observer != null)
            CanaryCoreNotificationService.kNotifications().removeObserver(CanaryCoreNotificationService.avatarDownloaded, observer);
    }

    /*
    / Method: onDraw
    / Description: Draws circle avatar.
    */
    @Override
    protected void onDraw(Canvas canvas)
    {
        Path path = new Path();
        // The radii are half the width and half the height, giving a circle for a square view,
        // e.g. 120x120 gives radii of 60. A non-square view gets an ellipse.
        path.addRoundRect(new RectF(0, 0, this.getWidth(), this.getHeight()), this.getWidth()/2, this.getHeight()/2, Path.Direction.CW);
        canvas.clipPath(path);

        // 0 means no explicit colour, so fully transparent cannot be chosen. It is filled after
        // clipping and before super, so the fill stays circular and the image draws over it.
        if (explicitBGColor != 0)
            canvas.drawColor(explicitBGColor);

        super.onDraw(canvas);
    }

    /*
    / Method: refreshImage
    / Description: Loads the contact's image in the background and sets it if the view still shows that contact.
    */
    public void refreshImage()
    {
        final WeakReference<RoundedImageView> selfReference = new WeakReference<>(this);
        // The image is decoded on a background thread and set on the main thread, because views
        // may only be changed there.
        ParallelExecutor.kAsync().executeAsync(() ->
                {
                    Drawable drawable = CCImageManagerAndroid.bytesToDrawableConverter(CanaryCoreImageManager.kImages().imageForContact(contact), CanaryCoreContextManager.kApplicationContext());

                    Executor.executeOnMainThread(() ->
                            {
                                final RoundedImageView self = selfReference.get();
                                if (self != null)
                                {
                                    if (self.contact.mailbox().equalsIgnoreCase(contact.mailbox()))
                                        self.setImageDrawable(drawable);
                                }
                            }
                    );
                }
        );
    }

    /**
     * Same flow as refreshImage, but it loads the text image for the contact.
     */
    public void refreshImageText()
    {
        final WeakReference<RoundedImageView> selfReference = new WeakReference<>(this);
        ParallelExecutor.kAsync().executeAsync(() ->
                {
                    Drawable drawable = CCImageManagerAndroid.bytesToDrawableConverter(CanaryCoreImageManager.kImages().imageForText(contact), CanaryCoreContextManager.kApplicationContext());

                    Executor.executeOnMainThread(() ->
                            {
                                final RoundedImageView self = selfReference.get();
                                if (self != null)
                                {
                                    if (self.contact.mailbox().equalsIgnoreCase(contact.mailbox()))
                                        self.setImageDrawable(drawable);
                                }
                            }
                    );
                }
        );
    }

    /**
     * This takes effect at the next draw; no redraw is requested here.
     */
    public void setExplicitBGColor(int explicitBGColor)
    {
        this.explicitBGColor = explicitBGColor;
    }

    public void updateWithContact(CCContact contact, Context context)
    {
        // The image is reloaded only when nullSafeEquals reports a different contact.
        if (!CCNullSafety.nullSafeEquals(this.contact, contact))
        {
            this.contact = contact;
            refreshImage();
        }
    }

    public void updateWithText(CCContact contact, Context context)
    {
        // This uses the same equality test as updateWithContact, so switching an unchanged contact
        // between image and text mode does not reload.
        if (!CCNullSafety.nullSafeEquals(this.contact, contact))
        {
            this.contact = contact;
            refreshImageText();
        }
    }
}
