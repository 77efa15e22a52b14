/*
 * Fragment that shows one volume's thumbnail, title, tablet-only warning, description and
 * contents, plus an action button. The button's label, enabled state and click handler depend on
 * whether the volume is hidden, missing, pending, purchased or for sale. Button clicks go to the
 * host activity through a listener captured in onAttach, except a pending click, which asks the
 * purchase manager to refresh. Metadata observers live from onCreateView to onDestroyView and
 * refresh the view, while purchase and catalog observers live from onStart to onStop.
 */
package com.valvodex.generic;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

/**
 * Volume info view
 */
public class GenVolumeInfoFragment extends Fragment {

	/**
	 * The host activity must implement this interface, or onAttach throws.
	 */
	public interface VolumeInfoFragmentListener {
		void onVolumeSelected(String volumeId, GenVolumeSelectAction action);
	}

	/**
	 * Argument key for the volume id; if the key is absent, the current volume is shown.
	 */
	public static final String SELECTED_VOLUME_ID = "selectedVolumeId";

	private VolumeInfoFragmentListener listener;
	private GenVolumesManager.Volume volume;

	
	public GenVolumeInfoFragment()
	{
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container.
		View v = inflater.inflate(R.layout.fragment_volume_info, container, false);


		// The fragment must be created with an arguments Bundle, because getArguments is
		// dereferenced directly.
		String volumeId = getArguments().getString(SELECTED_VOLUME_ID);
		if (volumeId != null) {
			volume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(volumeId);
		} else {
			volume = GenVolumesManager.getSharedManager().getCurrentVolume();
		}

// thumb (volume image)
		ImageView img = v.findViewById(R.id.thumbnailImage);

		// Falls back to a bundled drawable when the volume has no large thumbnail.
		Bitmap lthumb = volume.getLargeThumbnail();
		if (lthumb != null) {
			img.setImageBitmap(lthumb);
		} else {
			img.setImageResource(R.drawable.thumbnail_puzzles);
		}


		ProgressBar prbar = v.findViewById(R.id.refreshSpinner);
		// INVISIBLE rather than GONE keeps the spinner's space in the layout, so the layout does
		// not shift when it toggles.
		if (isVolumeMetadataUpdating()) {
			prbar.setVisibility(View.VISIBLE);
		} else {
			prbar.setVisibility(View.INVISIBLE);
		}

// header
		TextView vtitle = v.findViewById(R.id.titleLabel);
		vtitle.setText(volume.getName());
// tablet warning
		TextView tabletWarning = v.findViewById(R.id.tabletWarningLabel);
		tabletWarning.setVisibility(volume.getTabletOnly() ? View.VISIBLE : View.GONE);

// buy button
		updateDownloadButton(v);

// Description
		updateInfo(v);

		// Begin, success and failure share one observer. It is removed in onDestroyView, and it
		// also checks getView() before touching views.
		GenNotificationCenter.getSharedCenter().addObserver("systemProductUpdateBegin", null, onVolumeMetadataUpdate);
		GenNotificationCenter.getSharedCenter().addObserver("systemProductUpdateSuccess", null, onVolumeMetadataUpdate);
		GenNotificationCenter.getSharedCenter().addObserver("systemProductUpdateFailure", null, onVolumeMetadataUpdate);
		return v;
	}

	@Override
	public void onDestroyView() {
        GenNotificationCenter.getSharedCenter().removeObserver(onVolumeMetadataUpdate);

		super.onDestroyView();
	}


	/**
	 * The states are checked in order: hidden, missing, pending, purchased, then for sale with the
	 * price as the label. Unhide is always enabled and Open needs only device availability.
	 * Download, pending and purchase also need non-empty puzzle info.
	 */
	private void updateDownloadButton(View v) {
		boolean avaliableForDevice = true;
		// tablet-only volumes need device type 1
		if (volume.getTabletOnly() && GenAppUtils.getDeviceType() != 1) {
			avaliableForDevice = false;
		}

		String buyTitle;
		boolean buyEnabled = true;
		View.OnClickListener buyListener;
		if (volume.getIsHidden()) { // hidden
			buyTitle = getString(R.string.GenButtonTitleUnhide);
			buyListener = onUnhideClickListener;
		}
		else if (volume.getIsMissing()) { // to download
			buyTitle = getString(R.string.GenButtonTitleDownload);
			buyEnabled = (avaliableForDevice) ? (volume.getPuzzlesInfo() != null && (volume.getPuzzlesInfo().length() > 0)) : false;
			buyListener = onDownloadClickListener;
		}
		else if (volume.getIsPending()) { // download are pending
			buyTitle = getString(R.string.GenButtonTitlePending);
			buyEnabled = (avaliableForDevice) ? (volume.getPuzzlesInfo() != null && (volume.getPuzzlesInfo().length() > 0)) : false;
			buyListener = onPendingClickListener;
		}
		else if (volume.getIsPurchased()) { // downloaded
			buyTitle = getString(R.string.GenButtonTitleOpen);
			buyEnabled = avaliableForDevice;
			buyListener = onOpenClickListener;
		}
		else {
			if (volume.getIsPending()) {
				buyTitle = getString(R.string.GenButtonTitlePending);
			} else {
				buyTitle = volume.getPrice() ;
			}
			buyEnabled = (avaliableForDevice) ? (volume.getPuzzlesInfo() != null && (volume.getPuzzlesInfo().length() > 0)) : false;
			buyListener = onPurchaseClickListener;
		}

		AppCompatButton buyButton = v.findViewById(R.id.buyButton);
		buyButton.setText(buyTitle);
		buyButton.setEnabled(buyEnabled);
		// The selected state marks a volume that still has to be downloaded.
		buyButton.setSelected(volume.getIsMissing());
		// The listener is attached only when the button is enabled.
		if (buyButton.isEnabled()) {
			buyButton.setOnClickListener(buyListener);
		}
	}

	/**
	 * The contents text is shown when puzzle info exists. While metadata for this volume is
	 * downloading, the "no content" label is shown instead. Otherwise both are hidden.
	 */
	private void updateInfo(View v) {
		TextView tf = v.findViewById(R.id.volumeDescriptionTextView);
		tf.setText(volume.getInfo());

		tf = v.findViewById(R.id.volumeContentTextView);
		TextView nf = v.findViewById(R.id.volumeNoContentTextView);
		String info = volume.getPuzzlesInfo();
		if (info != null && info.length() > 0) {
			tf.setText(info);
			tf.setVisibility(View.VISIBLE);
			nf.setVisibility(View.GONE);
		} else if (GenInAppPurchaseManager.getSharedManager().isDownloadingProductMetadata(volume.getVolumeId())) {
			tf.setVisibility(View.GONE);
			nf.setVisibility(View.VISIBLE);
		} else {
			tf.setVisibility(View.GONE);
			nf.setVisibility(View.GONE);
		}
	}

	private final View.OnClickListener onUnhideClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			listener.onVolumeSelected(volume.getVolumeId(), GenVolumeSelectAction.Unhide);
			// The button is updated right after the host handles the unhide, because no observer
			// here reacts to unhiding.
			updateDownloadButton(getView());
		}
	};

	private final View.OnClickListener onDownloadClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			listener.onVolumeSelected(volume.getVolumeId(), GenVolumeSelectAction.Download);
		}
	};

	private final View.OnClickListener onPendingClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A pending download does not go through the host; it asks the purchase manager to
			// refresh this product's state.
			GenInAppPurchaseManager.getSharedManager().updateProductState(volume.getVolumeId());
		}
	};

	private final View.OnClickListener onPurchaseClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			listener.onVolumeSelected(volume.getVolumeId(), GenVolumeSelectAction.Purchase);
		}
	};

	private final View.OnClickListener onOpenClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			listener.onVolumeSelected(volume.getVolumeId(), GenVolumeSelectAction.Open);
		}
	};

	/**
	 * Reacts only to notifications whose productId matches this volume, and only while the view
	 * exists.
	 */
	private final GenNotificationCenter.Observer onPurchaseUpdated = new GenNotificationCenter.Observer() {
		@Override
		public void onNotification(GenNotificationCenter.Notification notification) {
			String productId = (String)notification.getUserInfo().get("productId");
			if (productId.equals(volume.getVolumeId()) && getView() != null) {
				updateDownloadButton(getView());
			}
		}
	};

	private final GenNotificationCenter.Observer onVolumesUpdated = new GenNotificationCenter.Observer() {
		@Override
		public void onNotification(GenNotificationCenter.Notification notification) {

		}
	};

    /**
     * All three metadata notifications update the spinner for this volume. Only success reloads
     * the text, the button and the thumbnail.
     */
    private GenNotificationCenter.Observer onVolumeMetadataUpdate = new GenNotificationCenter.Observer() {
        @Override
        public void onNotification(GenNotificationCenter.Notification notification) {

            if (getView() == null) {
                return;
            }

            boolean refresh = notification.getName().equals("systemProductUpdateSuccess");

            String productId = (String)notification.getUserInfo().get("productId");

            if (productId.equals(volume.getVolumeId())) {
                if (refresh) {
                    updateInfo(getView());
                    updateDownloadButton(getView());

                    // thumb (volume image)
                    ImageView img = getView().findViewById(R.id.thumbnailImage);

                    Bitmap lthumb = volume.getLargeThumbnail();
                    if (lthumb != null) {
                        img.setImageBitmap(lthumb);
                    } else {
                        img.setImageResource(R.drawable.thumbnail_puzzles);
                    }

                }

                ProgressBar prbar = getView().findViewById(R.id.refreshSpinner);
                if (isVolumeMetadataUpdating()) {
                    prbar.setVisibility(View.VISIBLE);
                } else {
                    prbar.setVisibility(View.INVISIBLE);
                }
            }
        }
    };

    @Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Captures the host as the listener. A host that does not implement the interface fails
		// here, before any view is created.
		if (context instanceof VolumeInfoFragmentListener) {
			listener = (VolumeInfoFragmentListener) context;
		} else
			throw new ClassCastException(context.toString()
					+ " must implemenet GenVolumeInfoFragment.VolumeInfoFragmentListener");
	}

	/**
	 * Catalog and purchase observers are registered for each start and removed in onStop, so they
	 * run only while the fragment is started.
	 */
	@Override
	public void onStart() {
        // Check if catalog changed
		GenNotificationCenter.getSharedCenter().addObserver("systemCatalogUpdated", null, onVolumesUpdated);
        // Check purchases
		GenNotificationCenter.getSharedCenter().addObserver("systemProductPurchaseSuccess", null, onPurchaseUpdated);
		GenNotificationCenter.getSharedCenter().addObserver("systemProductDownloadFailure", null, onPurchaseUpdated);


		super.onStart();
	}

	@Override
	public void onStop() {
		GenNotificationCenter.getSharedCenter().removeObserver(onVolumesUpdated);
		GenNotificationCenter.getSharedCenter().removeObserver(onPurchaseUpdated);
		super.onStop();
	}

	/**
	 * True while the purchase manager is downloading metadata for this volume's id.
	 */
	private boolean isVolumeMetadataUpdating() {
		return GenInAppPurchaseManager.getSharedManager().isDownloadingProductMetadata(volume.getVolumeId());
	}

}
