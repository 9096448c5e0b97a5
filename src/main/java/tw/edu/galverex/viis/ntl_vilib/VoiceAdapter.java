/*
 * Feeds a voice list with one row per VoiceSettings entry, showing its language and marking the
 * row at selectedIndex. Rows are recycled through a ViewHolder kept in each view's tag, so getView
 * resets every visible property on each call. getItem and getItemId return fixed values, so
 * callers work from positions and the voices list.
 */
package tw.edu.galverex.viis.ntl_vilib;

import android.content.Context;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import app.download.VoiceSettings;

public class VoiceAdapter extends BaseAdapter {
    public final LayoutInflater inflater;
    public Context context;
    /**
     * Defaults to 0, so the first row is marked until it is set. Setting it does not redraw rows;
     * that happens only when the list next asks for views.
     */
    public int selectedIndex;
    public List<VoiceSettings> voices;

    public VoiceAdapter(Context context, List<VoiceSettings> voices) {
        this.context = context;
        this.voices = voices;
        this.inflater = LayoutInflater.from(context);
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    @Override
    public int getCount() {
        return voices != null ? voices.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.voice_list_item, null);
            holder = new ViewHolder();
            holder.title = convertView.findViewById(R.id.voiceTitle);
            holder.selector = convertView.findViewById(R.id.voiceSelector);
            holder.changeButton = convertView.findViewById(R.id.btn_change_voice);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.title.setText(voices.get(position).getLanguage());
        if (position == selectedIndex) {
            holder.selector.setVisibility(View.VISIBLE);
        } else {
            holder.selector.setVisibility(View.INVISIBLE);
        }
        // The change button appears only on the last row, on API 26 or later, when the shared
        // TextToSpeech reports Taiwan Chinese available at country level. Because of
        // short-circuiting, textToSpeech is only touched for that last row on those versions.
        if(position == voices.size()-1 && Build.VERSION.SDK_INT>=Build.VERSION_CODES.O && NtlApplication.textToSpeech.isLanguageAvailable(Locale.TAIWAN)==TextToSpeech.LANG_COUNTRY_AVAILABLE) {
            // The context is cast to VoiceSettingActivity when the button is tapped, so the
            // adapter must be used inside that activity for the button to work.
            holder.changeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((VoiceSettingActivity)context).openTtsSettings();
                }
            });
            holder.changeButton.setVisibility(View.VISIBLE);
        } else {
            // The listener is cleared and the button hidden so that a recycled former last row
            // does not keep them.
            holder.changeButton.setOnClickListener(null);
            holder.changeButton.setVisibility(View.GONE);
        }
        return convertView;
    }

    public class ViewHolder {
        public TextView title;
        public ImageView selector;
        public Button changeButton;
    }
}
