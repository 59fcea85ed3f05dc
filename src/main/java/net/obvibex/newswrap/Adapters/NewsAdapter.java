/*
 * Shows a list of NewsModel entries as cards in a RecyclerView. onCreateViewHolder inflates a card
 * and keeps the parent view's Context. onBindViewHolder then uses that Context to load the image
 * with Glide, to fire a plain-text share intent from the share icon, and to open the item's URL in
 * a Custom Tab when the card is tapped. getPublishedTime turns a stored timestamp into a coarse
 * relative label.
 */
package net.obvibex.newswrap.Adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.List;

import net.obvibex.newswrap.Model.NewsModel;
import net.obvibex.newswrap.R;

import org.threeten.bp.LocalDateTime;
import org.threeten.bp.ZoneOffset;
import org.threeten.bp.temporal.ChronoUnit;

public class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.ViewHolder> {

    /**
     * Held by reference. The fragments build a new adapter each time they replace their list, and
     * getItemCount reads the live size of whichever list was passed in.
     */
    private List<NewsModel> newsList;
    /**
     * Set only in onCreateViewHolder. RecyclerView always creates a holder before binding it, so
     * onBindViewHolder never reads this before it is assigned.
     */
    private Context context;

    public NewsAdapter(List<NewsModel> newsList) {
        this.newsList = newsList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.news_card_layout, viewGroup, false);
        context = viewGroup.getContext();
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int position) {
        final NewsModel newsModel = newsList.get(position);

        viewHolder.title.setText(newsModel.getT());
        viewHolder.publisher.setText(newsModel.getN());
        viewHolder.publishedAt.setText(getPublishedTime(newsModel.getP()));
        // If Glide cannot load the image, it shows the news_default drawable in its place.
        Glide.with(context)
                .load(newsModel.getUi())
                .error(R.drawable.news_default)
                .into(viewHolder.newsImage);
        // Joins two model fields with a fixed promotional line and hands the text to any app that
        // accepts ACTION_SEND with text/plain.
        viewHolder.shareButton.setOnClickListener(view -> {
            String shareBody = newsModel.getT() + " "
                    + newsModel.getU() + " Get News Headlines and more at NewsWrap. Download " +
                    "NewsWrap at http://play.google.com/store/apps/details?id=net.obvibex.newswrap";
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
            context.startActivity(sharingIntent);
        });
        // Tapping the card opens the model's URL in a Custom Tab with the app's primary toolbar
        // colour, a page title, a default share menu item and a back-arrow close icon.
        viewHolder.itemView.setOnClickListener(view -> {
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            builder.setToolbarColor(ContextCompat.getColor(context, R.color.colorPrimary));
            builder.addDefaultShareMenuItem();
            builder.setShowTitle(true);
            builder.setCloseButtonIcon(BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.back_arrow));
            CustomTabsIntent customTabsIntent = builder.build();
            customTabsIntent.launchUrl(context, Uri.parse(newsModel.getU()));
        });
    }

    @Override
    public int getItemCount() {
        return newsList.size();
    }

    /**
     * Looks up each child view of the card once, at creation, so binding only sets values.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        TextView title, publishedAt, publisher;
        ImageView newsImage;
        ImageButton shareButton;


        ViewHolder(View view) {
            super(view);
            publisher = view.findViewById(R.id.newsPublisher);
            title = view.findViewById(R.id.newsTitle);
            publishedAt = view.findViewById(R.id.newsPublishedAt);
            newsImage = view.findViewById(R.id.newsImage);
            shareButton = view.findViewById(R.id.newsShareIcon);
        }
    }

    /**
     * Picks the largest nonzero whole unit, checking days, then hours, then minutes.
     * ChronoUnit.between truncates, so a stamp 1 h 59 min old gives 0 days and 1 hour and shows "1
     * Hours Ago".
     */
    private String getPublishedTime(String publishedTime) {
        if (publishedTime != null) {
            // Drops the last character so the rest can go to LocalDateTime.parse. An empty string
            // makes substring throw, and a remainder that is not ISO local date-time text makes
            // parse throw.
            String timeWithoutZone = publishedTime.substring(0, publishedTime.length() - 1);
            LocalDateTime maindate = LocalDateTime.parse(timeWithoutZone);
            // The parsed value carries no zone, so "now" is also taken as UTC wall time to compare
            // like with like.
            LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC);
            int diffDays = (int) ChronoUnit.DAYS.between(maindate, now);
            int diffHours = (int) ChronoUnit.HOURS.between(maindate, now);
            int diffMin = (int) ChronoUnit.MINUTES.between(maindate, now);
            // A stamp a day or more in the future gives a negative day count and shows one day
            // ago. One only hours ahead gives 0 days and negative hours and minutes, so it falls
            // through to NOW.
            if (diffDays < 0) {
                return "1 Days Ago";
            } else if (diffDays > 0) {
                return diffDays + " Days Ago";
            } else if (diffHours > 0) {
                return diffHours + " Hours Ago";
            } else if (diffMin > 0) {
                return diffMin + " Minutes Ago";
            } else {

                return "NOW";
            }
        } else {
            // A null timestamp yields a single space instead of a label.
            return " ";
        }


    }

}
