/*
 * Provides a panel for choosing a CSS selector on a page shown in a CommonWebView. The user can
 * highlight the selector, apply it, or save it as a block for the page's host. loadSelectors turns
 * a '>'-joined element path into candidate selectors, fills the list and opens the editor with the
 * first candidate. Picking a list item or editing the input updates the highlight in the web view.
 * Submit applies the input text, and add-block applies it and, after an ad callback, stores it.
 * The list and editor groups are toggled so that one shows at a time.
 */
package app.find;

import android.app.Activity;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson2.JSONObject;
import com.jalriro.common.util.DisplayUtil;
import com.jalriro.common.util.ViewUtil;
import com.jalriro.common.webview.CommonWebView;
import com.jalriro.juicer.view.JListView;
import com.jalriro.tincat.entity.DomBlock;

import org.apache.commons.lang3.StringUtils;

import webres.Defaults;
import webres.LayoutIds;
import webres.ViewIds;

import app.net.AdActions;

public class SelectorPanel extends RelativeLayout {
  private JListView selectorList;
  private EditText selectorInput;
  private TextView labelView;
  private CommonWebView webView;

  public SelectorPanel(CommonWebView webView) {
    super(webView.getContext());

    if (isInEditMode()) {
      return;
    }

    this.webView = webView;

    View vi = LayoutInflater.from(getContext()).inflate(LayoutIds.selectorPanel, null);
    addView(vi);

    selectorInput = vi.findViewById(ViewIds.selectorInput);
    selectorList = vi.findViewById(ViewIds.selectorList);
    // This is looked up through the panel rather than vi; it works because vi was already added as
    // a child.
    labelView = findViewById(ViewIds.labelText);

    setElevation(DisplayUtil.dpToPx(getContext(), 10));
    setBackgroundResource(Defaults.panelBackground);
    setClickable(true);

    selectorList.setOnListClickListener(new JListView.OnListClickListener() {
      @Override
      public void onClick(View view, JSONObject jo, int position) {
        //changeSelected
        for (JListView.ListItem item : selectorList.getAdapter().getItems()) {
          JSONObject jo2 = item.data;
          jo2.put("selected", false);
        }
        jo.put("selected", true);
        selectorList.getAdapter().notifyDataSetChanged();

        JListView.ListItem item = selectorList.getAdapter().getItems().get(position);
        applyItem(item);
      }
    });

    selectorInput.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void afterTextChanged(Editable s) {
        // The ends are trimmed and newlines removed, the same cleanup that submitSelector and
        // addDomBlock use, so the highlighted selector and the stored one match.
        String selector = selectorInput.getText().toString().trim().replace("\n", "");
        webView.highlightSelector(selector);
      }
    });

    //close
    vi.findViewById(ViewIds.closeButton).setOnClickListener(v -> {
      clearSelector(webView, v);
    });

    //selector-list
    vi.findViewById(ViewIds.listModeButton).setOnClickListener(v -> {
      showSelectorList(v);
    });

    //switch-to-edit
    vi.findViewById(ViewIds.editModeButton).setOnClickListener(v -> {
      showEditor(v);
    });

    //submit
    vi.findViewById(ViewIds.submitButton).setOnClickListener(v -> {
      onSubmitClick(v);
    });

    //add-block
    vi.findViewById(ViewIds.addBlockButton).setOnClickListener(v -> {
      onAddBlockClick(webView, v);
    });
  }

  private void applyItem(JListView.ListItem item) {
    // Setting the input text also fires the text watcher's highlight, and the line below then
    // highlights the same selector once more directly.
    selectorInput.setText(item.data.getString("selector"));
    labelView.setText(item.data.getString("label"));
    webView.highlightSelector(item.data.getString("selector"));
  }

  private void submitSelector() {
    String selector = selectorInput.getText().toString().trim().replace("\n", "");
    // An input that is blank after cleanup is only reported, not applied.
    if (StringUtils.isEmpty(selector)) {
      Toast.makeText(getContext(), "selector is null", Toast.LENGTH_SHORT).show();
    } else {
      webView.applySelector(selector);
    }
  }

  private void clearSelector(CommonWebView webView, View v) {
    webView.highlightSelector("");
    ViewUtil.removeFromParent((ViewGroup)getParent(), this, null);
  }

  private void showSelectorList(View v) {
    // After each toggle exactly one of the two groups is visible.
    findViewById(ViewIds.selectorListGroup).setVisibility(View.VISIBLE);
    findViewById(ViewIds.editorGroup).setVisibility(View.GONE);
  }

  private void showEditor(View v) {
    findViewById(ViewIds.selectorListGroup).setVisibility(View.GONE);
    findViewById(ViewIds.editorGroup).setVisibility(View.VISIBLE);
  }

  private void onSubmitClick(View v) {
    submitSelector();
  }

  private void onAddBlockClick(CommonWebView webView, View v) {
    // The selector is applied right away. The block is saved only when the ad callback runs, and
    // the input is read again at that point; an empty one saves nothing.
    submitSelector();
    AdActions.runAfterAd((Activity)getContext(), ()->{
      addDomBlock(webView);
    });
  }

  private void addDomBlock(CommonWebView webView) {
    String selector = selectorInput.getText().toString().trim().replace("\n", "");
    if (StringUtils.isEmpty(selector)) return;
    // The block is stored under the host of the page URL at the moment the callback runs, not at
    // the moment the button was pressed.
    String domain = Uri.parse(webView.getUrl()).getHost();
    DomBlock.addDomBlock(domain, selector);
  }

  public void loadSelectors(String dom) {
    Log.d("aa", "选择器: " + dom);
    // Each element of the path gives one candidate, starting from the deepest. For
    // "body>#main>ul>li:nth-child(2)" the candidates are "#main>ul>li:nth-child(2)" (label
    // li:nth-child(2), selected), "#main>ul" (label ul) and "#main" (label #main). The last
    // candidate is just "body" and is dropped.
    String[] doms = dom.split(">");
    // Old items are cleared without an immediate refresh; the single notifyDataSetChanged after
    // the loop redraws the list.
    selectorList.getAdapter().clear(false);
    for(int i = 0; i < doms.length; i ++) {
      JSONObject item = new JSONObject();
      item.put("selected", i == 0);
      StringBuilder builder = new StringBuilder();
      //从后往前遍历
      for(int j = doms.length - 1 - i; j >= 0; j --) {
        if(j == doms.length - 1 - i) {
          //label
          item.put("label", doms[j]);
          builder.insert(0, doms[j]);
        } else {
          builder.insert(0, doms[j].split(":")[0] + ">");
        }

        //遇到id元素，剩余元素不再遍历
        if(doms[j].startsWith("#")) {
          // An id is treated as enough to anchor the path, so ancestors above the first '#'
          // element are left out.
          break;
        }
      }
      // A candidate that reduces to body alone is not offered. If that happens for i = 0, no item
      // is marked selected.
      if(!builder.toString().equals("body")) {
        item.put("selector", builder.toString());
        selectorList.addItem(item, LayoutIds.selectorItem, false);
      }
    }
    selectorList.getAdapter().notifyDataSetChanged();
    // The first remaining item is loaded into the editor and highlighted; an empty list leaves the
    // input unchanged.
    if(!selectorList.getAdapter().getItems().isEmpty()) {
      applyItem(selectorList.getAdapter().getItems().get(0));
    }
    //show
    findViewById(ViewIds.selectorListGroup).setVisibility(View.GONE);
    // The panel ends in editor mode, whatever mode it was in before.
    findViewById(ViewIds.editorGroup).setVisibility(View.VISIBLE);
  }
}
