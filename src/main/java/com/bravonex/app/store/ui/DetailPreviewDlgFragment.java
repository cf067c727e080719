/*
 * Shows a full-screen dialog that pages through a list of store resources and opens at the
 * resource it was created for. The factory methods put the resource, source, detail type, banner
 * flag and tag into the arguments bundle. The adapter's items, listeners and ad loader are set
 * directly on the instance, so, unlike the arguments, they are not restored if the framework
 * recreates the fragment. onCreateView reads the arguments, builds a pager whose pages are child
 * fragments chosen by detail type, and jumps to the matching index. Each page selection updates
 * the previous/next arrows and logs a view, and any TimestampedEntity posted on the RxBus while
 * the fragment lives dismisses it.
 */
package com.bravonex.app.store.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bravonex.ad.loader.ToponRewardedAdLoader;
import com.bravonex.app.R;
import com.bravonex.app.release.filter.FilterGroupDetailDialog;
import com.bravonex.app.release.sticker.StickerPreViewDialogFragment;
import com.bravonex.app.resources.bg.BackgroundResourcesInfo;
import com.bravonex.app.resources.sticker.StickerInfo;
import com.bravonex.app.store.ui.adapter.BaseStoreAdapter;
import com.bravonex.app.videoedit.activity.MainProcessCallback;
import com.bravonex.baselib.bus.DisposableManager;
import com.bravonex.baselib.bus.RxBus;
import com.bravonex.baselib.bus.base.TimestampedEntity;
import com.bravonex.baselib.m.codes.GridRankUtils;
import com.bravonex.baselib.gridlog.MaterialLog;
import com.bravonex.baselib.resources.BaseResourcesInfo;
import com.bravonex.baselib.resources.PackGridResourceInfo;
import com.bravonex.baselib.view.IconFontTextView;
import com.bravonex.cloudlib.template.TemplateInfo;
import com.bravonex.cloudlib.template.task.TemplateHandler;
import com.bravonex.cloudlib.template.task.TemplateMessageFactory;
import com.bravonex.cloudlib.template.ui.TemplateBundleFragment;
import com.bravonex.imagelib.resources.filter.FilterGroupInfo;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class DetailPreviewDlgFragment extends DialogFragment implements View.OnClickListener {
    public static final String TAG = DetailPreviewDlgFragment.class.getSimpleName();

    /**
     * Picks both the child fragment class built for each page and the stat type used in view logs;
     * readArguments replaces this default with the value stored by the factory.
     */
    private int detailType = 3;

    private ViewPager viewPager;
    private IconFontTextView prevButton;
    private IconFontTextView nextButton;

    private ToponRewardedAdLoader adLoader;
    private DialogInterface.OnDismissListener dismissListener;

    protected BaseResourcesInfo resourceInfo;
    /**
     * Passed unchanged to every page fragment and to each view log.
     */
    private byte source;
    /**
     * Shallow copy of the adapter's items that the pager indexes into; stays null when no adapter
     * was given, which gives the pager zero pages.
     */
    private List resourceList;
    /**
     * Stays "999" when the factory was given an empty or null tag, because the tag is then never
     * stored in the arguments.
     */
    private String detailTag;

    // pack_grid support
    private BaseDetailDialog.PayRequestListener dialogListener;

    private boolean isHomeBanner = false;

    /**
     * Receives template clicks from detail type 4 pages; clicks are dropped while it is null.
     */
    private TemplateHandler messageHandler = null;

    /**
     * Shortcut with no tag, no dismiss listener and the banner flag off.
     */
    public static DetailPreviewDlgFragment newInstance(BaseResourcesInfo resourceInfo, byte source, int detailType, BaseStoreAdapter adapter, ToponRewardedAdLoader adLoader, BaseDetailDialog.SelectListener detailListener) {
        return newInstanceWithTag(resourceInfo, source, detailType, adapter, adLoader, detailListener, null, false);
    }

    public static DetailPreviewDlgFragment newInstanceWithTag(BaseResourcesInfo resourceInfo, byte source, int detailType, BaseStoreAdapter adapter, ToponRewardedAdLoader adLoader, BaseDetailDialog.SelectListener detailListener, String detailTag, boolean isHomeBanner) {

        return newInstanceFull(resourceInfo, source, detailType, adapter, adLoader, detailListener, detailTag, null, isHomeBanner);
    }

    /**
     * Objects that cannot go into a Bundle are set as fields here, before the arguments are
     * attached, so they are in place when onCreateView builds the pages.
     */
    public static DetailPreviewDlgFragment newInstanceFull(BaseResourcesInfo resourceInfo, byte source, int detailType, BaseStoreAdapter adapter, ToponRewardedAdLoader adLoader, BaseDetailDialog.SelectListener detailListener, String detailTag, DialogInterface.OnDismissListener listener, boolean isHomeBanner) {
        DetailPreviewDlgFragment dialog = new DetailPreviewDlgFragment();

        dialog.setDetailListener(detailListener);
        dialog.setDataSource(adapter);
        dialog.setAdLoader(adLoader);
        dialog.dismissListener = listener;

        Bundle arg = new Bundle();
        arg.putParcelable("resourceInfo", resourceInfo);
        if (detailType == 5) {
            arg.putParcelable("resourceInfoJson", resourceInfo);
        }

        arg.putByte("source", source);
        arg.putInt("extra_detail_type", detailType);
        arg.putBoolean("is_home_banner", isHomeBanner);
        if (!TextUtils.isEmpty(detailTag)) {
            arg.putString("extra_detail_tag", detailTag);
        }
        dialog.setArguments(arg);
        return dialog;
    }

    /**
     * The list is copied, so later changes to the adapter's list do not shift pages that are
     * already built; a null adapter leaves the current list as it is.
     */
    public void setDataSource(BaseStoreAdapter adapter) {
        if (adapter != null) {
            this.resourceList = new ArrayList(adapter.getItems());
        }
    }

    private BaseDetailDialog.SelectListener detailListener;
    public void setDetailListener(BaseDetailDialog.SelectListener detailListener) {
        this.detailListener = detailListener;
    }

    /**
     * Can be set after the pages exist, because the click listener reads this field only when a
     * click happens.
     */
    public void setMessageHandler(TemplateHandler messageHandler) {
        this.messageHandler = messageHandler;
    }

    private Disposable disposable;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subscribing here pairs with unsubscribeEvents in onDestroy, so the subscription lasts
        // the whole fragment lifetime and not just the view's.
        subscribeEvents();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Must run before initViews, since the starting index and every page fragment depend on
        // resourceInfo, detailType, source and detailTag.
        readArguments();
        View view = inflater.inflate(R.layout.fragment_preview_dlg, container, false);
        initViews(view);
        setListeners();
        return view;
    }

    private void readArguments() {
        Bundle args = getArguments();
        if(args == null) {
            return;
        } else {
            resourceInfo = args.getParcelable("resourceInfo");

            readJsonArguments(args);

            source = args.getByte("source");
            isHomeBanner = args.getBoolean("is_home_banner", false);

            detailType = args.getInt("extra_detail_type");
            detailTag = args.getString("extra_detail_tag", "999");
        }
    }

    /**
     * If a non-empty JSON string is stored under resourceInfoJson, Gson parses it into the
     * declared BaseResourcesInfo type and it replaces the parcelable resource; a parse error is
     * swallowed and the parcelable value is kept.
     */
    private void readJsonArguments(Bundle args) {
        try {
            String json = args.getString("resourceInfoJson");
            if (!TextUtils.isEmpty(json)) {
                Type type = new TypeToken<BaseResourcesInfo>() {}.getType();
                Gson gson = new Gson();
                resourceInfo = gson.fromJson(json, type);
            }
        } catch (Exception e) {
        }
    }

    private void initViews(View parent) {
        viewPager = parent.findViewById(com.bravonex.baselib.R.id.viewPager);
        // The adapter has to be attached before setCurrentItem, or the pager has no pages to move
        // to.
        viewPager.setAdapter(new PreviewPagerAdapter(getChildFragmentManager()));

        prevButton = (IconFontTextView) parent.findViewById(R.id.icon_tv_pre);
        nextButton = (IconFontTextView) parent.findViewById(R.id.icon_tv_next);

        // setListeners runs after this method, so no page listener exists yet; the arrows and the
        // first view log are handled here by hand for the starting page.
        int curIndex = findCurrentIndex();
        updateArrowVisibility(curIndex);
        viewPager.setCurrentItem(curIndex);
        reportPageView(curIndex);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        FragmentActivity activity = getActivity();
        if (activity instanceof MainProcessCallback) {
            ((MainProcessCallback)activity).onCancelled();
        }
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }

    private void setListeners() {
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) { }

            @Override
            public void onPageSelected(int i) {

                // Arrow state and view logging run again on each page change, whether it comes
                // from a swipe or an arrow tap.
                updateArrowVisibility(i);
                reportPageView(i);
            }

            @Override
            public void onPageScrollStateChanged(int i) { }
        });

        prevButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
    }

    /**
     * Logs one view for the resource at the given index with its id and category; an index outside
     * the list logs nothing.
     */
    private void reportPageView(int index) {
        if (isValidPosition(index)) {
            //report
            BaseResourcesInfo resourceInfo = (BaseResourcesInfo) resourceList.get(index);
            MaterialLog.logView(getStatType(), source, resourceInfo.id, GridRankUtils.Resolver.getResourceCategory(resourceInfo), detailTag);
        }
    }

    /**
     * Maps detail type to stat type: sticker 1 gives 1, filter 2 gives 3, background 3 gives 5,
     * template 4 gives 2; any other type, pack_grid 5 included, gives 99.
     */
    private int getStatType() {
        int reportType;
        switch (detailType) {
            case 1:
                reportType = 1;
                break;
            case 2:
                reportType = 3;
                break;
            case 3:
                reportType = 5;
                break;
            case 4:
                reportType = 2;
                break;
            default:
                reportType = 99;
                break;
        }

        return reportType;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        int index;

        switch (id) {

            case R.id.icon_tv_pre:
                index = viewPager.getCurrentItem() - 1;
                if (isValidPosition(index)) {
                    viewPager.setCurrentItem(index, true);
                }
                break;
            case R.id.icon_tv_next:
                index = viewPager.getCurrentItem() + 1;
                if (isValidPosition(index)) {
                    viewPager.setCurrentItem(index, true);
                }
                break;
        }
    }

    @Override
    public android.app.Dialog onCreateDialog(Bundle savedInstanceState) {
        // requestFeature must run before the dialog's content is installed, which happens once
        // the view is created, so it is done as the dialog is made.
        android.app.Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onActivityCreated (Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A fully transparent background with a MATCH_PARENT layout makes the dialog fill the
        // screen; this runs once the dialog window exists.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    }

    /**
     * The state pager adapter keeps only nearby pages alive and saves the state of the others, so
     * getItem must be able to rebuild any page from its position.
     */
    public class PreviewPagerAdapter extends FragmentStatePagerAdapter {

        public PreviewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Read each time the pager asks, so it reflects resourceList at that moment.
            return resourceList != null ? resourceList.size() : 0;
        }

        @Override
        public Fragment getItem(int position) {
            return createPageFragment(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }
    }

    /**
     * Casts the resource to the class that matches detailType, so every list item must be of that
     * class; types outside 1 to 5 give a null page.
     */
    private Fragment createPageFragment(int position) {
        Fragment fragment = null;
        if (!isValidPosition(position)) {
            return null;
        }

        BaseResourcesInfo resourceInfo = resourceList != null ? (BaseResourcesInfo)resourceList.get(position) : null;

        if (detailType == 3) {
            fragment = BackgroundResourceDetailDialog.newInstance((BackgroundResourcesInfo) resourceInfo, adLoader, source, detailListener, detailTag, isHomeBanner);
        } else if (detailType == 2) {
            fragment = FilterGroupDetailDialog.newInstance((FilterGroupInfo) resourceInfo, source, detailListener, detailTag, isHomeBanner);
        } else if (detailType == 1) {
            fragment = StickerPreViewDialogFragment.newInstance((StickerInfo) resourceInfo, source, adLoader, detailListener, detailTag, isHomeBanner);
        } else if (detailType == 4) {
            // Template pages pass clicks back here, where the template is wrapped in a Message for
            // messageHandler.
            fragment = PostGroupDetaildialog.newInstance((TemplateInfo)resourceInfo, source, new TemplateBundleFragment.OnTemplateClickListener() {
                @Override
                public void onTemplateClick(TemplateInfo item) {
                    if (item == null || messageHandler == null) {
                        return;
                    }

                    Message message = Message.obtain();
                    message.what = 8977;
                    message.obj = TemplateMessageFactory.create(177, item);
                    messageHandler.sendMessage(message);
                }
            }, isHomeBanner);
        } else if (detailType == 5 && resourceInfo != null) {
            // pack_grid special
            fragment = PackGridDetailDialog.newInstance((PackGridResourceInfo) resourceInfo, source, isHomeBanner);
            ((PackGridDetailDialog) fragment).setPayListener(dialogListener);
        }

        return fragment;
    }

    /**
     * For a list of 3, only indexes 0, 1 and 2 pass; a null or empty list rejects every index.
     */
    private boolean isValidPosition(int index) {
        return resourceList != null && resourceList.size() > 0 && index >= 0 && index < resourceList.size();
    }

    /**
     * indexOf matches by equals, so the resource must compare equal to an item in the list; if
     * none matches, or there is no list, the pager starts at page 0.
     */
    private int findCurrentIndex() {
        if (resourceInfo != null && resourceList != null && resourceList.size() > 0) {
            int index = resourceList.indexOf(resourceInfo);
            return index != -1 ? index : 0;
        }
        return 0;
    }

    /**
     * Hands the subscription to DisposableManager before disposing it and clears the field, so a
     * second call does nothing.
     */
    private void unsubscribeEvents() {
        if (disposable != null) {
            DisposableManager.add(disposable);
            disposable.dispose();
            disposable = null;
        }
    }

    private void subscribeEvents() {
        // Any TimestampedEntity, whatever it carries, closes the dialog; dismissAllowingStateLoss
        // lets this work even after the host state is saved, and bus errors are ignored.
        disposable = RxBus.getInstance().observe(TimestampedEntity.class)
                .subscribe(new Consumer<TimestampedEntity>() {
                    @Override
                    public void accept(TimestampedEntity timestampedEntity) throws Exception {
                        handleEvent(timestampedEntity);
                    }

                    public void handleEvent(TimestampedEntity timestampedEntity) throws Exception {
                        DetailPreviewDlgFragment.this.dismissAllowingStateLoss();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        handleError(throwable);
                    }

                    public void handleError(Throwable throwable) throws Exception {

                    }
                }, new Action() {
                    @Override
                    public void run() throws Exception {

                    }
                });
    }

    /**
     * With 3 items, position 0 shows only next, position 1 shows both and position 2 shows only
     * prev; an invalid position leaves both arrows as they were.
     */
    private void updateArrowVisibility(int position) {
        if (isValidPosition(position)) {
            int prev = position - 1;
            int next = position + 1;
            if (isValidPosition(next)) {
                nextButton.setVisibility(View.VISIBLE);
            } else {
                nextButton.setVisibility(View.GONE);
            }

            if (isValidPosition(prev)) {
                prevButton.setVisibility(View.VISIBLE);
            } else {
                prevButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unsubscribeEvents();
        // The ad loader is given to background and sticker pages; it is released here along with
        // the bus subscription.
        adLoader = null;
    }

   @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 10001 is passed on, and it goes to every child fragment, each of which
        // checks it for itself.
        if (requestCode == 10001
                && getChildFragmentManager() != null && getChildFragmentManager().getFragments() != null) {
            List<Fragment> fragmentList = getChildFragmentManager().getFragments();
            for (Fragment fragment : fragmentList) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    public void setAdLoader(ToponRewardedAdLoader adLoader) {
        this.adLoader = adLoader;
    }

}
