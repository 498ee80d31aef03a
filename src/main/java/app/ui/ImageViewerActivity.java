/*
 * Shows a pager of images loaded from URLs, one ImageFragment per page, with a 1-based current
 * index and a total count. start packs the URL array and the start index into the intent. onCreate
 * reads them back, builds the pages, then jumps to the start page. Each fragment receives only its
 * own URL, through its arguments, and loads it with Glide.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.jalriro.common.photoview.PhotoView;
import com.jalriro.juicer.view.JViewPager;

import app.base.BaseActivity;
import app.resources.IdRes;
import app.resources.LayoutRes;

public final class ImageViewerActivity extends BaseActivity {
  private TextView currentIndexView;

  private JViewPager pager;

  private TextView totalView;

  static TextView getCurrentIndexView(ImageViewerActivity activity) {
    return activity.currentIndexView;
  }

  /**
   * startIndex is 0-based and indexes into imageUrls.
   */
  public static void start(Context context, String[] imageUrls, int startIndex) {
    Intent intent = BaseActivity.createIntent(context, ImageViewerActivity.class);
    intent.putExtra("imageUrls", imageUrls);
    intent.putExtra("startIndex", startIndex);
    context.startActivity(intent);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(LayoutRes.imageViewerLayout);
    pager = getView(IdRes.pagerView, JViewPager.class);
    String[] imageUrls = getIntent().getStringArrayExtra("imageUrls");
    int startIndex = getIntent().getIntExtra("startIndex", 0);
    currentIndexView = getView(IdRes.currentIndexView, TextView.class);
    totalView = getView(IdRes.totalCountView, TextView.class);
    // The counter is set by hand here because the start page is only chosen below; e.g. startIndex
    // 2 with five URLs shows 3 of 5.
    currentIndexView.setText("" + (startIndex + 1));
    // getStringArrayExtra returns null when the extra is missing, which fails here, so this
    // activity has to be opened through start.
    totalView.setText("" + imageUrls.length);
    // One page per image
    for (String imageUrl : imageUrls) {
      pager.addPage(new JViewPager.PageItem("") {
        @Override
        public Fragment createFragment(int position, String title) {
          // The page reads imageUrls at the position it is given rather than using the loop
          // variable, so page p shows URL p.
          return ImageFragment.newInstance(imageUrls[position]);
        }
      }, false);
      pager.getAdapter().notifyDataSetChanged();
    }
    pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrollStateChanged(int state) {
      }

      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
      }

      @Override
      public void onPageSelected(int i) {
        // Pager positions are 0-based and the counter is 1-based.
        currentIndexView.setText("" + (i + 1));
      }
    });
    // Without animation, the pager opens directly on the start page.
    pager.setCurrentItem(startIndex, false);
  }

  public static class ImageFragment extends Fragment {
    /**
     * Keeping the URL in the arguments bundle lets the fragment find it again if the system
     * recreates the fragment.
     */
    public static Fragment newInstance(String imageUrl) {
      ImageFragment fragment = new ImageFragment();
      Bundle args = new Bundle();
      args.putString("imageUrl", imageUrl);
      fragment.setArguments(args);
      return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = LayoutInflater.from(getContext()).inflate(LayoutRes.photoItemLayout, null);
      PhotoView photoView = view.findViewById(IdRes.photoView);
      // Glide is given the application context, so the request follows the application's lifecycle
      // rather than this fragment's; the image cross-fades in over 200 ms.
      Glide.with(getContext().getApplicationContext()).load(getArguments().getString("imageUrl")).transition(DrawableTransitionOptions.withCrossFade(200)).into(photoView);
      return view;
    }
  }
}
