/*
 * Wraps the main screen's layout in one object that holds a typed reference to each named view, so
 * callers use fields instead of repeated id lookups. Callers enter either through inflate, which
 * inflates R.layout.activity_main and passes its root to bind, or straight through bind for a view
 * tree that already exists. bind looks up each id beneath the root in a fixed order, casts each
 * hit to its declared type and builds the nested chat-room binding from its subtree. Only after
 * every lookup succeeds does it call the private constructor, which stores the references in final
 * fields. The first missing id stops the process with a NullPointerException that names that id.
 */
package com.norletro.ai.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norletro.ai.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Implements the ViewBinding contract, whose single requirement is getRoot. Every other member
 * here exists to find views and hold them. Instances cannot change after construction, because
 * every field is final and the constructor is private.
 */
public final class ActivityMainBinding implements ViewBinding {
    /**
     * The view that was passed to bind, cast to FrameLayout. getRoot returns it, and it is the
     * same object that the public root field holds. It is kept private so that getRoot stays the
     * ViewBinding way to reach it.
     */
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final MaterialButton analyzeFolderButton;

    @NonNull
    public final MaterialCardView apiSettingsCard;

    @NonNull
    public final TextView appSubtitle;

    @NonNull
    public final TextView appTitle;

    @NonNull
    public final MaterialButton backApiSettingsButton;

    @NonNull
    public final LinearLayout bottomNavBar;

    @NonNull
    public final FrameLayout bottomNavWrapper;

    @NonNull
    public final ImageButton chatAttachButton;

    @NonNull
    public final TextView chatAttachmentText;

    /**
     * Typed as the Material edit text class so callers can read and set its text without a cast.
     * The binding itself never reads or writes its contents.
     */
    @NonNull
    public final TextInputEditText chatInput;

    @NonNull
    public final LinearLayout chatInputPanel;

    /**
     * A plain LinearLayout reference. The binding adds no children to it, so any message views
     * found inside it were placed there by callers or by the layout.
     */
    @NonNull
    public final LinearLayout chatMessagesContainer;

    /**
     * Holds a different ScrollView from contentScroll. bind resolves each one from its own id, so
     * the two are never confused even though they share a type.
     */
    @NonNull
    public final ScrollView chatMessagesScroll;

    @NonNull
    public final MaterialButton chooseFolderButton;

    @NonNull
    public final MaterialButton clearChatButton;

    @NonNull
    public final ScrollView contentScroll;

    @NonNull
    public final MaterialButton copyChatButton;

    @NonNull
    public final MaterialButton copyFolderButton;

    @NonNull
    public final MaterialButton copyImageResultButton;

    @NonNull
    public final LinearLayout createPage;

    @NonNull
    public final TextView fileSummaryText;

    @NonNull
    public final LinearLayout folderInputPanel;

    @NonNull
    public final TextInputEditText folderInstruction;

    @NonNull
    public final TextView folderOutput;

    @NonNull
    public final MaterialButton generateImageButton;

    @NonNull
    public final ImageView generatedImage;

    /**
     * Holds a list separate from workChatHistoryList. The two are found through distinct ids, so
     * filling one never touches the other.
     */
    @NonNull
    public final LinearLayout homeChatHistoryList;

    @NonNull
    public final MaterialCardView homeChatHistorySection;

    @NonNull
    public final LinearLayout homePage;

    @NonNull
    public final TextView imageOutput;

    @NonNull
    public final TextInputEditText imagePrompt;

    /**
     * The TextInputLayout and the imagePrompt edit text are resolved on their own from the root.
     * The binding therefore does not check that the edit text sits inside this layout.
     */
    @NonNull
    public final TextInputLayout imagePromptLayout;

    @NonNull
    public final ImageButton menuButton;

    /**
     * Each of the four nav entries has three fields: a card, an icon and a label. All twelve are
     * looked up directly from the root, so this class does not require the icon and label to be
     * children of the card.
     */
    @NonNull
    public final MaterialCardView navCreate;

    @NonNull
    public final ImageView navCreateIcon;

    @NonNull
    public final TextView navCreateLabel;

    @NonNull
    public final MaterialCardView navHome;

    @NonNull
    public final ImageView navHomeIcon;

    @NonNull
    public final TextView navHomeLabel;

    @NonNull
    public final MaterialCardView navSettings;

    @NonNull
    public final ImageView navSettingsIcon;

    @NonNull
    public final TextView navSettingsLabel;

    @NonNull
    public final MaterialCardView navWork;

    @NonNull
    public final ImageView navWorkIcon;

    @NonNull
    public final TextView navWorkLabel;

    /**
     * The quickAsk fields are typed only as TextView. A view with this id therefore passes bind's
     * cast as long as it is a TextView or any subclass of it.
     */
    @NonNull
    public final TextView quickAskCode;

    @NonNull
    public final TextView quickAskProject;

    @NonNull
    public final TextView quickAskUi;

    @NonNull
    public final MaterialButton resetSettingsButton;

    @NonNull
    public final MaterialButton resetSoftwareSettingsButton;

    /**
     * A nested binding rather than a view. bind builds it from the subtree whose id is
     * roomChatContent, and views inside that subtree are reached through this object instead of
     * through fields of this class.
     */
    @NonNull
    public final ViewChatRoomBinding roomChatContent;

    @NonNull
    public final LinearLayout roomChatPage;

    /**
     * The same object as the private rootView, exposed publicly. bind fills both from the single
     * argument it receives, so they can never refer to different views.
     */
    @NonNull
    public final FrameLayout root;

    @NonNull
    public final MaterialButton saveSettingsButton;

    @NonNull
    public final TextView selectedFolderText;

    @NonNull
    public final MaterialButton sendChatButton;

    /**
     * The fourteen setting fields hold only references to the input views. The binding never
     * reads, stores or copies what the user types into them.
     */
    @NonNull
    public final TextInputEditText settingAccessKey;

    @NonNull
    public final TextInputEditText settingApiKey;

    @NonNull
    public final TextInputEditText settingBaseUrl;

    @NonNull
    public final TextInputEditText settingChatModel;

    @NonNull
    public final TextInputEditText settingFileCount;

    @NonNull
    public final TextInputEditText settingFileLimit;

    @NonNull
    public final TextInputEditText settingImageModel;

    @NonNull
    public final TextInputEditText settingImageUrl;

    @NonNull
    public final TextInputEditText settingMaxTokens;

    @NonNull
    public final TextInputEditText settingSecretKey;

    @NonNull
    public final TextInputEditText settingSystemPrompt;

    @NonNull
    public final TextInputEditText settingTemperature;

    @NonNull
    public final TextInputEditText settingTimeout;

    @NonNull
    public final TextInputEditText settingWorkPrompt;

    @NonNull
    public final TextView settingsDescriptionText;

    @NonNull
    public final LinearLayout settingsPage;

    @NonNull
    public final TextView settingsStatusText;

    @NonNull
    public final TextView settingsTitleText;

    @NonNull
    public final TextView sideApiText;

    @NonNull
    public final MaterialButton sideChat;

    @NonNull
    public final MaterialButton sideGame;

    @NonNull
    public final MaterialButton sideHome;

    @NonNull
    public final TextView sideIntroText;

    @NonNull
    public final TextView sideModelText;

    @NonNull
    public final LinearLayout sidePanel;

    @NonNull
    public final MaterialButton sideSettings;

    /**
     * Declared as plain View, so only View methods are available without a cast. bind checks
     * nothing about this view except that it exists.
     */
    @NonNull
    public final View sideShade;

    /**
     * The six MaterialSwitch fields give access to their checked state. The binding neither reads
     * nor sets that state.
     */
    @NonNull
    public final MaterialSwitch softwareAdultModeSwitch;

    @NonNull
    public final MaterialSwitch softwareAutoSaveDraftSwitch;

    @NonNull
    public final MaterialSwitch softwareCloseSidebarSwitch;

    @NonNull
    public final MaterialSwitch softwareDynamicBackgroundSwitch;

    @NonNull
    public final MaterialSwitch softwareKeepScreenOnSwitch;

    @NonNull
    public final MaterialSwitch softwareSelectableResultSwitch;

    @NonNull
    public final MaterialButton softwareSettingsButton;

    @NonNull
    public final MaterialCardView softwareSettingsCard;

    /**
     * Also a plain View, like sideShade. bind requires only that a view with this id exists
     * somewhere beneath the root.
     */
    @NonNull
    public final View statusSpacer;

    @NonNull
    public final MaterialButton testApiButton;

    @NonNull
    public final LinearLayout topBar;

    @NonNull
    public final LinearLayout workChatHistoryList;

    @NonNull
    public final MaterialCardView workChatHistorySection;

    @NonNull
    public final LinearLayout workPage;

    /**
     * Declared as TextView, as workThinkButton is. Callers that want click behaviour attach
     * listeners through the TextView API, because no button type is implied here.
     */
    @NonNull
    public final TextView workSearchButton;

    @NonNull
    public final TextView workThinkButton;

    private ActivityMainBinding(@NonNull FrameLayout rootView, @NonNull MaterialButton analyzeFolderButton,
            @NonNull MaterialCardView apiSettingsCard, @NonNull TextView appSubtitle, @NonNull TextView appTitle,
            @NonNull MaterialButton backApiSettingsButton, @NonNull LinearLayout bottomNavBar,
            @NonNull FrameLayout bottomNavWrapper, @NonNull ImageButton chatAttachButton,
            @NonNull TextView chatAttachmentText, @NonNull TextInputEditText chatInput,
            @NonNull LinearLayout chatInputPanel, @NonNull LinearLayout chatMessagesContainer,
            @NonNull ScrollView chatMessagesScroll, @NonNull MaterialButton chooseFolderButton,
            @NonNull MaterialButton clearChatButton, @NonNull ScrollView contentScroll,
            @NonNull MaterialButton copyChatButton, @NonNull MaterialButton copyFolderButton,
            @NonNull MaterialButton copyImageResultButton, @NonNull LinearLayout createPage,
            @NonNull TextView fileSummaryText, @NonNull LinearLayout folderInputPanel,
            @NonNull TextInputEditText folderInstruction, @NonNull TextView folderOutput,
            @NonNull MaterialButton generateImageButton, @NonNull ImageView generatedImage,
            @NonNull LinearLayout homeChatHistoryList, @NonNull MaterialCardView homeChatHistorySection,
            @NonNull LinearLayout homePage, @NonNull TextView imageOutput, @NonNull TextInputEditText imagePrompt,
            @NonNull TextInputLayout imagePromptLayout, @NonNull ImageButton menuButton,
            @NonNull MaterialCardView navCreate, @NonNull ImageView navCreateIcon, @NonNull TextView navCreateLabel,
            @NonNull MaterialCardView navHome, @NonNull ImageView navHomeIcon, @NonNull TextView navHomeLabel,
            @NonNull MaterialCardView navSettings, @NonNull ImageView navSettingsIcon,
            @NonNull TextView navSettingsLabel, @NonNull MaterialCardView navWork, @NonNull ImageView navWorkIcon,
            @NonNull TextView navWorkLabel, @NonNull TextView quickAskCode, @NonNull TextView quickAskProject,
            @NonNull TextView quickAskUi, @NonNull MaterialButton resetSettingsButton,
            @NonNull MaterialButton resetSoftwareSettingsButton, @NonNull ViewChatRoomBinding roomChatContent,
            @NonNull LinearLayout roomChatPage, @NonNull FrameLayout root, @NonNull MaterialButton saveSettingsButton,
            @NonNull TextView selectedFolderText, @NonNull MaterialButton sendChatButton,
            @NonNull TextInputEditText settingAccessKey, @NonNull TextInputEditText settingApiKey,
            @NonNull TextInputEditText settingBaseUrl, @NonNull TextInputEditText settingChatModel,
            @NonNull TextInputEditText settingFileCount, @NonNull TextInputEditText settingFileLimit,
            @NonNull TextInputEditText settingImageModel, @NonNull TextInputEditText settingImageUrl,
            @NonNull TextInputEditText settingMaxTokens, @NonNull TextInputEditText settingSecretKey,
            @NonNull TextInputEditText settingSystemPrompt, @NonNull TextInputEditText settingTemperature,
            @NonNull TextInputEditText settingTimeout, @NonNull TextInputEditText settingWorkPrompt,
            @NonNull TextView settingsDescriptionText, @NonNull LinearLayout settingsPage,
            @NonNull TextView settingsStatusText, @NonNull TextView settingsTitleText,
            @NonNull TextView sideApiText, @NonNull MaterialButton sideChat, @NonNull MaterialButton sideGame,
            @NonNull MaterialButton sideHome, @NonNull TextView sideIntroText, @NonNull TextView sideModelText,
            @NonNull LinearLayout sidePanel, @NonNull MaterialButton sideSettings, @NonNull View sideShade,
            @NonNull MaterialSwitch softwareAdultModeSwitch, @NonNull MaterialSwitch softwareAutoSaveDraftSwitch,
            @NonNull MaterialSwitch softwareCloseSidebarSwitch,
            @NonNull MaterialSwitch softwareDynamicBackgroundSwitch,
            @NonNull MaterialSwitch softwareKeepScreenOnSwitch,
            @NonNull MaterialSwitch softwareSelectableResultSwitch, @NonNull MaterialButton softwareSettingsButton,
            @NonNull MaterialCardView softwareSettingsCard, @NonNull View statusSpacer,
            @NonNull MaterialButton testApiButton, @NonNull LinearLayout topBar,
            @NonNull LinearLayout workChatHistoryList, @NonNull MaterialCardView workChatHistorySection,
            @NonNull LinearLayout workPage, @NonNull TextView workSearchButton, @NonNull TextView workThinkButton) {
        // Each assignment stores a reference to a view that stays owned by the view tree. Holding
        // this binding keeps those views reachable for as long as the binding itself is
        // referenced.
        this.rootView = rootView;
        this.analyzeFolderButton = analyzeFolderButton;
        this.apiSettingsCard = apiSettingsCard;
        this.appSubtitle = appSubtitle;
        this.appTitle = appTitle;
        this.backApiSettingsButton = backApiSettingsButton;
        this.bottomNavBar = bottomNavBar;
        this.bottomNavWrapper = bottomNavWrapper;
        this.chatAttachButton = chatAttachButton;
        this.chatAttachmentText = chatAttachmentText;
        this.chatInput = chatInput;
        this.chatInputPanel = chatInputPanel;
        this.chatMessagesContainer = chatMessagesContainer;
        this.chatMessagesScroll = chatMessagesScroll;
        this.chooseFolderButton = chooseFolderButton;
        this.clearChatButton = clearChatButton;
        this.contentScroll = contentScroll;
        this.copyChatButton = copyChatButton;
        this.copyFolderButton = copyFolderButton;
        this.copyImageResultButton = copyImageResultButton;
        this.createPage = createPage;
        this.fileSummaryText = fileSummaryText;
        this.folderInputPanel = folderInputPanel;
        this.folderInstruction = folderInstruction;
        this.folderOutput = folderOutput;
        this.generateImageButton = generateImageButton;
        this.generatedImage = generatedImage;
        this.homeChatHistoryList = homeChatHistoryList;
        this.homeChatHistorySection = homeChatHistorySection;
        this.homePage = homePage;
        this.imageOutput = imageOutput;
        this.imagePrompt = imagePrompt;
        this.imagePromptLayout = imagePromptLayout;
        this.menuButton = menuButton;
        this.navCreate = navCreate;
        this.navCreateIcon = navCreateIcon;
        this.navCreateLabel = navCreateLabel;
        this.navHome = navHome;
        this.navHomeIcon = navHomeIcon;
        this.navHomeLabel = navHomeLabel;
        this.navSettings = navSettings;
        this.navSettingsIcon = navSettingsIcon;
        this.navSettingsLabel = navSettingsLabel;
        this.navWork = navWork;
        this.navWorkIcon = navWorkIcon;
        this.navWorkLabel = navWorkLabel;
        this.quickAskCode = quickAskCode;
        this.quickAskProject = quickAskProject;
        this.quickAskUi = quickAskUi;
        this.resetSettingsButton = resetSettingsButton;
        this.resetSoftwareSettingsButton = resetSoftwareSettingsButton;
        this.roomChatContent = roomChatContent;
        this.roomChatPage = roomChatPage;
        this.root = root;
        this.saveSettingsButton = saveSettingsButton;
        this.selectedFolderText = selectedFolderText;
        this.sendChatButton = sendChatButton;
        this.settingAccessKey = settingAccessKey;
        this.settingApiKey = settingApiKey;
        this.settingBaseUrl = settingBaseUrl;
        this.settingChatModel = settingChatModel;
        this.settingFileCount = settingFileCount;
        this.settingFileLimit = settingFileLimit;
        this.settingImageModel = settingImageModel;
        this.settingImageUrl = settingImageUrl;
        this.settingMaxTokens = settingMaxTokens;
        this.settingSecretKey = settingSecretKey;
        this.settingSystemPrompt = settingSystemPrompt;
        this.settingTemperature = settingTemperature;
        this.settingTimeout = settingTimeout;
        this.settingWorkPrompt = settingWorkPrompt;
        this.settingsDescriptionText = settingsDescriptionText;
        this.settingsPage = settingsPage;
        this.settingsStatusText = settingsStatusText;
        this.settingsTitleText = settingsTitleText;
        this.sideApiText = sideApiText;
        this.sideChat = sideChat;
        this.sideGame = sideGame;
        this.sideHome = sideHome;
        this.sideIntroText = sideIntroText;
        this.sideModelText = sideModelText;
        this.sidePanel = sidePanel;
        this.sideSettings = sideSettings;
        this.sideShade = sideShade;
        this.softwareAdultModeSwitch = softwareAdultModeSwitch;
        this.softwareAutoSaveDraftSwitch = softwareAutoSaveDraftSwitch;
        this.softwareCloseSidebarSwitch = softwareCloseSidebarSwitch;
        this.softwareDynamicBackgroundSwitch = softwareDynamicBackgroundSwitch;
        this.softwareKeepScreenOnSwitch = softwareKeepScreenOnSwitch;
        this.softwareSelectableResultSwitch = softwareSelectableResultSwitch;
        this.softwareSettingsButton = softwareSettingsButton;
        this.softwareSettingsCard = softwareSettingsCard;
        this.statusSpacer = statusSpacer;
        this.testApiButton = testApiButton;
        this.topBar = topBar;
        this.workChatHistoryList = workChatHistoryList;
        this.workChatHistorySection = workChatHistorySection;
        this.workPage = workPage;
        this.workSearchButton = workSearchButton;
        this.workThinkButton = workThinkButton;
    }

    /**
     * Meets ViewBinding.getRoot with a covariant FrameLayout return type, so callers get the
     * top-level view already typed and need no cast.
     */
    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * Shorthand for inflate(inflater, null, false). The view is inflated with no parent, so
     * LayoutInflater ignores the layout_ attributes on the root element of the XML. The caller
     * must attach binding.getRoot() itself.
     */
    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The parent is handed to the inflater only so that it can build layout params; the view is
     * never attached at that point. When attachToParent is true the method adds the view itself.
     * In that case parent must be non-null, otherwise parent.addView throws a NullPointerException
     * before bind runs.
     */
    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // The false argument matters. With true, LayoutInflater.inflate would return the parent
        // instead of the new root, and bind would then search the parent and cast it to
        // FrameLayout.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        // addView runs before bind. If bind then throws because an id is missing, the inflated
        // tree stays attached to parent even though no binding is returned.
        if (attachToParent) {
            parent.addView(root);
        }
        // Both inflate paths end here, so the missing-id and type checks apply to freshly inflated
        // views in the same way as to views passed straight to bind.
        return bind(root);
    }

    /**
     * Preconditions: rootView must be a FrameLayout and must contain every id looked up below. If
     * an id is missing, the method throws NullPointerException. If a view has the right id but the
     * wrong type, it throws ClassCastException. Success always returns a fully populated binding
     * with no null fields.
     */
    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // Declared outside the labeled block so that after a break it still holds the id of the
        // lookup that failed. The error code after the block reads it to build the message.
        int id;
        // The labeled block gives a single exit for every failure. Any break missingId skips the
        // remaining lookups and the return, and lands on the error code below. The only normal way
        // out of the block is the return that builds the binding.
        missingId: {
            // The lookups run in field-name order, with uppercase letters before lowercase, so
            // settingWorkPrompt comes before settingsDescriptionText. id is assigned before each
            // lookup so that the error path reports the current view, not the one before it.
            id = R.id.analyzeFolderButton;
            // ViewBindings.findChildViewById searches the children of rootView, not rootView
            // itself, and returns null when no descendant has the id. If a view has the id but a
            // type that does not fit, the cast throws ClassCastException rather than the
            // NullPointerException below.
            MaterialButton analyzeFolderButton = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
            // A null result ends the block at the first missing view, and later ids are never
            // tried. If a layout lacks both appTitle and workPage, only appTitle is reported.
            if (analyzeFolderButton == null) {
                break missingId;
            }

            id = R.id.apiSettingsCard;
            MaterialCardView apiSettingsCard = (MaterialCardView) ViewBindings.findChildViewById(rootView, id);
            if (apiSettingsCard == null) {
                break missingId;
            }

            id = R.id.appSubtitle;
            TextView appSubtitle = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (appSubtitle == null) {
                break missingId;
            }

            id = R.id.appTitle;
            TextView appTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (appTitle == null) {
                break missingId;
            }

            id = R.id.backApiSettingsButton;
            MaterialButton backApiSettingsButton = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
            if (backApiSettingsButton == null) {
                break missingId;
            }

            id = R.id.bottomNavBar;
            LinearLayout bottomNavBar = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (bottomNavBar == null) {
                break missingId;
            }

            id = R.id.bottomNavWrapper;
            FrameLayout bottomNavWrapper = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
            if (bottomNavWrapper == null) {
                break missingId;
            }

            // The chat-area lookups from chatAttachButton to chatMessagesScroll mix ImageButton,
            // TextView, TextInputEditText, LinearLayout and ScrollView casts. Each check fails on
            // its own, so any one missing view stops the bind.
            id = R.id.chatAttachButton;
            ImageButton chatAttachButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
            if (chatAttachButton == null) {
                break missingId;
            }

            id = R.id.chatAttachmentText;
            TextView chatAttachmentText = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (chatAttachmentText == null) {
                break missingId;
            }

            id = R.id.chatInput;
            TextInputEditText chatInput = (TextInputEditText) ViewBindings.findChildViewById(rootView, id);
            if (chatInput == null) {
                break missingId;
            }

            id = R.id.chatInputPanel;
            LinearLayout chatInputPanel = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (chatInputPanel == null) {
                break missingId;
            }

            id = R.id.chatMessagesContainer;
            LinearLayout chatMessagesContainer = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (chatMessagesContainer == null) {
                break missingId;
            }

            id = R.id.chatMessagesScroll;
            ScrollView chatMessagesScroll = (ScrollView) ViewBindings.findChildViewById(rootView, id);
            if (chatMessagesScroll == null) {
                break missingId;
            }

            id = R.id.chooseFolderButton;
            MaterialButton chooseFolderButton = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
            if (chooseFolderButton == null) {
                break missingId;
            }

            id = R.id.clearChatButton;
            MaterialButton clearChatButton = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
            if (clearChatButton == null) {
                break missingId;
            }

            id = R.id.contentScroll;
            ScrollView contentScroll = (ScrollView) ViewBindings.findChildViewById(rootView, id);
            if (contentScroll == null) {
                break missingId;
            }

            id = R.id.copyChatButton;
            MaterialButton copyChatButton = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
            if (copyChatButton == null) {
                break missingId;
            }

            id = R.id.copyFolderButton;
            MaterialButton copyFolderButton = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
            if (copyFolderButton == null) {
                break missingId;
            }

            id = R.id.copyImageResultButton;
            MaterialButton copyImageResultButton = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
            if (copyImageResultButton == null) {
                break missingId;
            }

            // The page containers (createPage here, and later homePage, roomChatPage, settingsPage
            // and workPage) are resolved in alphabetical order along with everything else. They
            // are not grouped together, so the page a missing view belongs to has no effect on
            // when it is reported.
            id = R.id.createPage;
            LinearLayout createPage = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (createPage == null) {
                break missingId;
            }

            id = R.id.fileSummaryText;
            TextView fileSummaryText = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (fileSummaryText == null) {
                break missingId;
            }

            id = R.id.folderInputPanel;
            LinearLayout folderInputPanel = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (folderInputPanel == null) {
                break missingId;
            }

            id = R.id.folderInstruction;
            TextInputEditText folderInstruction = (TextInputEditText) ViewBindings.findChildViewById(rootView, id);
            if (folderInstruction == null) {
                break missingId;
            }

            id = R.id.folderOutput;
            TextView folderOutput = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (folderOutput == null) {
                break missingId;
            }

            id = R.id.generateImageButton;
            MaterialButton generateImageButton = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
            if (generateImageButton == null) {
                break missingId;
            }

            id = R.id.generatedImage;
            ImageView generatedImage = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (generatedImage == null) {
                break missingId;
            }

            // The home history list and its card section are looked up separately. The binding
            // therefore does not require that the list sit inside the section.
            id = R.id.homeChatHistoryList;
            LinearLayout homeChatHistoryList = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (homeChatHistoryList == null) {
                break missingId;
            }

            id = R.id.homeChatHistorySection;
            MaterialCardView homeChatHistorySection = (MaterialCardView) ViewBindings.findChildViewById(rootView, id);
            if (homeChatHistorySection == null) {
                break missingId;
            }

            id = R.id.homePage;
            LinearLayout homePage = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (homePage == null) {
                break missingId;
            }

            id = R.id.imageOutput;
            TextView imageOutput = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (imageOutput == null) {
                break missingId;
            }

            id = R.id.imagePrompt;
            TextInputEditText imagePrompt = (TextInputEditText) ViewBindings.findChildViewById(rootView, id);
            if (imagePrompt == null) {
                break missingId;
            }

            id = R.id.imagePromptLayout;
            TextInputLayout imagePromptLayout = (TextInputLayout) ViewBindings.findChildViewById(rootView, id);
            if (imagePromptLayout == null) {
                break missingId;
            }

            id = R.id.menuButton;
            ImageButton menuButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
            if (menuButton == null) {
                break missingId;
            }

            // Twelve lookups, from navCreate to navWorkLabel, cover the card, icon and label of
            // each of the four nav entries. The whole bind fails if any one of them is missing.
            id = R.id.navCreate;
            MaterialCardView navCreate = (MaterialCardView) ViewBindings.findChildViewById(rootView, id);
            if (navCreate == null) {
                break missingId;
            }

            id = R.id.navCreateIcon;
            ImageView navCreateIcon = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (navCreateIcon == null) {
                break missingId;
            }

            id = R.id.navCreateLabel;
            TextView navCreateLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (navCreateLabel == null) {
                break missingId;
            }

            id = R.id.navHome;
            MaterialCardView navHome = (MaterialCardView) ViewBindings.findChildViewById(rootView, id);
            if (navHome == null) {
                break missingId;
            }

            id = R.id.navHomeIcon;
            ImageView navHomeIcon = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (navHomeIcon == null) {
                break missingId;
            }

            id = R.id.navHomeLabel;
            TextView navHomeLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (navHomeLabel == null) {
                break missingId;
            }

            id = R.id.navSettings;
            MaterialCardView navSettings = (MaterialCardView) ViewBindings.findChildViewById(rootView, id);
            if (navSettings == null) {
                break missingId;
            }

            id = R.id.navSettingsIcon;
            ImageView navSettingsIcon = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (navSettingsIcon == null) {
                break missingId;
            }

            id = R.id.navSettingsLabel;
            TextView navSettingsLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (navSettingsLabel == null) {
                break missingId;
            }

            id = R.id.navWork;
            MaterialCardView navWork = (MaterialCardView) ViewBindings.findChildViewById(rootView, id);
            if (navWork == null) {
                break missingId;
            }

            id = R.id.navWorkIcon;
            ImageView navWorkIcon = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (navWorkIcon == null) {
                break missingId;
            }

            id = R.id.navWorkLabel;
            TextView navWorkLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (navWorkLabel == null) {
                break missingId;
            }

            // The three quickAsk views only need to be TextViews. Their order here follows the
            // alphabet, not their position on screen.
            id = R.id.quickAskCode;
            TextView quickAskCode = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (quickAskCode == null) {
                break missingId;
            }

            id = R.id.quickAskProject;
            TextView quickAskProject = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (quickAskProject == null) {
                break missingId;
            }

            id = R.id.quickAskUi;
            TextView quickAskUi = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (quickAskUi == null) {
                break missingId;
            }

            id = R.id.resetSettingsButton;
            MaterialButton resetSettingsButton = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
            if (resetSettingsButton == null) {
                break missingId;
            }

            id = R.id.resetSoftwareSettingsButton;
            MaterialButton resetSoftwareSettingsButton = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
            if (resetSoftwareSettingsButton == null) {
                break missingId;
            }

            // Looked up as plain View with no cast, because its concrete type is not fixed here.
            // Only its presence is checked before it is handed to the nested binding.
            id = R.id.roomChatContent;
            View roomChatContent = ViewBindings.findChildViewById(rootView, id);
            if (roomChatContent == null) {
                break missingId;
            }
            // The nested bind runs partway through the sequence. Anything it throws comes out
            // before roomChatPage and the later ids are looked up, and it bypasses the missing-id
            // message built below.
            ViewChatRoomBinding roomChatContentBinding = ViewChatRoomBinding.bind(roomChatContent);

            id = R.id.roomChatPage;
            LinearLayout roomChatPage = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (roomChatPage == null) {
                break missingId;
            }

            // Not looked up by id: root is rootView itself cast to FrameLayout. A root that is not
            // a FrameLayout fails here with ClassCastException, but only if every lookup above has
            // already succeeded.
            FrameLayout root = (FrameLayout) rootView;

            id = R.id.saveSettingsButton;
            MaterialButton saveSettingsButton = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
            if (saveSettingsButton == null) {
                break missingId;
            }

            id = R.id.selectedFolderText;
            TextView selectedFolderText = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (selectedFolderText == null) {
                break missingId;
            }

            id = R.id.sendChatButton;
            MaterialButton sendChatButton = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
            if (sendChatButton == null) {
                break missingId;
            }

            // Fourteen TextInputEditText lookups follow, from settingAccessKey to
            // settingWorkPrompt, each with the same null check. A layout without any one of these
            // fields cannot be bound.
            id = R.id.settingAccessKey;
            TextInputEditText settingAccessKey = (TextInputEditText) ViewBindings.findChildViewById(rootView, id);
            if (settingAccessKey == null) {
                break missingId;
            }

            id = R.id.settingApiKey;
            TextInputEditText settingApiKey = (TextInputEditText) ViewBindings.findChildViewById(rootView, id);
            if (settingApiKey == null) {
                break missingId;
            }

            id = R.id.settingBaseUrl;
            TextInputEditText settingBaseUrl = (TextInputEditText) ViewBindings.findChildViewById(rootView, id);
            if (settingBaseUrl == null) {
                break missingId;
            }

            id = R.id.settingChatModel;
            TextInputEditText settingChatModel = (TextInputEditText) ViewBindings.findChildViewById(rootView, id);
            if (settingChatModel == null) {
                break missingId;
            }

            id = R.id.settingFileCount;
            TextInputEditText settingFileCount = (TextInputEditText) ViewBindings.findChildViewById(rootView, id);
            if (settingFileCount == null) {
                break missingId;
            }

            id = R.id.settingFileLimit;
            TextInputEditText settingFileLimit = (TextInputEditText) ViewBindings.findChildViewById(rootView, id);
            if (settingFileLimit == null) {
                break missingId;
            }

            id = R.id.settingImageModel;
            TextInputEditText settingImageModel = (TextInputEditText) ViewBindings.findChildViewById(rootView, id);
            if (settingImageModel == null) {
                break missingId;
            }

            id = R.id.settingImageUrl;
            TextInputEditText settingImageUrl = (TextInputEditText) ViewBindings.findChildViewById(rootView, id);
            if (settingImageUrl == null) {
                break missingId;
            }

            id = R.id.settingMaxTokens;
            TextInputEditText settingMaxTokens = (TextInputEditText) ViewBindings.findChildViewById(rootView, id);
            if (settingMaxTokens == null) {
                break missingId;
            }

            id = R.id.settingSecretKey;
            TextInputEditText settingSecretKey = (TextInputEditText) ViewBindings.findChildViewById(rootView, id);
            if (settingSecretKey == null) {
                break missingId;
            }

            id = R.id.settingSystemPrompt;
            TextInputEditText settingSystemPrompt = (TextInputEditText) ViewBindings.findChildViewById(rootView, id);
            if (settingSystemPrompt == null) {
                break missingId;
            }

            id = R.id.settingTemperature;
            TextInputEditText settingTemperature = (TextInputEditText) ViewBindings.findChildViewById(rootView, id);
            if (settingTemperature == null) {
                break missingId;
            }

            id = R.id.settingTimeout;
            TextInputEditText settingTimeout = (TextInputEditText) ViewBindings.findChildViewById(rootView, id);
            if (settingTimeout == null) {
                break missingId;
            }

            id = R.id.settingWorkPrompt;
            TextInputEditText settingWorkPrompt = (TextInputEditText) ViewBindings.findChildViewById(rootView, id);
            if (settingWorkPrompt == null) {
                break missingId;
            }

            // The settings text and page lookups begin here. Because of case-sensitive ordering
            // they come after all the setting input fields, even though their names start with the
            // same letters.
            id = R.id.settingsDescriptionText;
            TextView settingsDescriptionText = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (settingsDescriptionText == null) {
                break missingId;
            }

            id = R.id.settingsPage;
            LinearLayout settingsPage = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (settingsPage == null) {
                break missingId;
            }

            id = R.id.settingsStatusText;
            TextView settingsStatusText = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (settingsStatusText == null) {
                break missingId;
            }

            id = R.id.settingsTitleText;
            TextView settingsTitleText = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (settingsTitleText == null) {
                break missingId;
            }

            id = R.id.sideApiText;
            TextView sideApiText = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (sideApiText == null) {
                break missingId;
            }

            // The side panel lookups run from sideApiText to sideShade. They cover four
            // MaterialButtons, the panel itself and its text views, and each must be present.
            id = R.id.sideChat;
            MaterialButton sideChat = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
            if (sideChat == null) {
                break missingId;
            }

            id = R.id.sideGame;
            MaterialButton sideGame = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
            if (sideGame == null) {
                break missingId;
            }

            id = R.id.sideHome;
            MaterialButton sideHome = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
            if (sideHome == null) {
                break missingId;
            }

            id = R.id.sideIntroText;
            TextView sideIntroText = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (sideIntroText == null) {
                break missingId;
            }

            id = R.id.sideModelText;
            TextView sideModelText = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (sideModelText == null) {
                break missingId;
            }

            id = R.id.sidePanel;
            LinearLayout sidePanel = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (sidePanel == null) {
                break missingId;
            }

            id = R.id.sideSettings;
            MaterialButton sideSettings = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
            if (sideSettings == null) {
                break missingId;
            }

            // sideShade is looked up with no cast, so any View type with this id is accepted. Only
            // a missing view can make this step fail.
            id = R.id.sideShade;
            View sideShade = ViewBindings.findChildViewById(rootView, id);
            if (sideShade == null) {
                break missingId;
            }

            // Six MaterialSwitch lookups follow, from softwareAdultModeSwitch to
            // softwareSelectableResultSwitch. A plain Switch or any other non-MaterialSwitch view
            // with one of these ids fails with ClassCastException.
            id = R.id.softwareAdultModeSwitch;
            MaterialSwitch softwareAdultModeSwitch = (MaterialSwitch) ViewBindings.findChildViewById(rootView, id);
            if (softwareAdultModeSwitch == null) {
                break missingId;
            }

            id = R.id.softwareAutoSaveDraftSwitch;
            MaterialSwitch softwareAutoSaveDraftSwitch = (MaterialSwitch) ViewBindings.findChildViewById(rootView, id);
            if (softwareAutoSaveDraftSwitch == null) {
                break missingId;
            }

            id = R.id.softwareCloseSidebarSwitch;
            MaterialSwitch softwareCloseSidebarSwitch = (MaterialSwitch) ViewBindings.findChildViewById(rootView, id);
            if (softwareCloseSidebarSwitch == null) {
                break missingId;
            }

            id = R.id.softwareDynamicBackgroundSwitch;
            MaterialSwitch softwareDynamicBackgroundSwitch = (MaterialSwitch) ViewBindings.findChildViewById(rootView, id);
            if (softwareDynamicBackgroundSwitch == null) {
                break missingId;
            }

            id = R.id.softwareKeepScreenOnSwitch;
            MaterialSwitch softwareKeepScreenOnSwitch = (MaterialSwitch) ViewBindings.findChildViewById(rootView, id);
            if (softwareKeepScreenOnSwitch == null) {
                break missingId;
            }

            id = R.id.softwareSelectableResultSwitch;
            MaterialSwitch softwareSelectableResultSwitch = (MaterialSwitch) ViewBindings.findChildViewById(rootView, id);
            if (softwareSelectableResultSwitch == null) {
                break missingId;
            }

            id = R.id.softwareSettingsButton;
            MaterialButton softwareSettingsButton = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
            if (softwareSettingsButton == null) {
                break missingId;
            }

            id = R.id.softwareSettingsCard;
            MaterialCardView softwareSettingsCard = (MaterialCardView) ViewBindings.findChildViewById(rootView, id);
            if (softwareSettingsCard == null) {
                break missingId;
            }

            // Like sideShade, statusSpacer has no cast, so presence is the only requirement for
            // this lookup.
            id = R.id.statusSpacer;
            View statusSpacer = ViewBindings.findChildViewById(rootView, id);
            if (statusSpacer == null) {
                break missingId;
            }

            id = R.id.testApiButton;
            MaterialButton testApiButton = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
            if (testApiButton == null) {
                break missingId;
            }

            id = R.id.topBar;
            LinearLayout topBar = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (topBar == null) {
                break missingId;
            }

            id = R.id.workChatHistoryList;
            LinearLayout workChatHistoryList = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (workChatHistoryList == null) {
                break missingId;
            }

            id = R.id.workChatHistorySection;
            MaterialCardView workChatHistorySection = (MaterialCardView) ViewBindings.findChildViewById(rootView, id);
            if (workChatHistorySection == null) {
                break missingId;
            }

            id = R.id.workPage;
            LinearLayout workPage = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (workPage == null) {
                break missingId;
            }

            id = R.id.workSearchButton;
            TextView workSearchButton = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (workSearchButton == null) {
                break missingId;
            }

            // The last lookup. Getting past it means every id above resolved to a view of the
            // right type.
            id = R.id.workThinkButton;
            TextView workThinkButton = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (workThinkButton == null) {
                break missingId;
            }

            // rootView is cast to FrameLayout again here; the cast cannot fail, because the same
            // cast already succeeded for root. The nested roomChatContentBinding is passed instead
            // of the raw view, and the argument order must match the constructor's parameter list.
            return new ActivityMainBinding((FrameLayout) rootView, analyzeFolderButton, apiSettingsCard, appSubtitle,
                    appTitle, backApiSettingsButton, bottomNavBar, bottomNavWrapper, chatAttachButton, chatAttachmentText,
                    chatInput, chatInputPanel, chatMessagesContainer, chatMessagesScroll, chooseFolderButton,
                    clearChatButton, contentScroll, copyChatButton, copyFolderButton, copyImageResultButton, createPage,
                    fileSummaryText, folderInputPanel, folderInstruction, folderOutput, generateImageButton,
                    generatedImage, homeChatHistoryList, homeChatHistorySection, homePage, imageOutput, imagePrompt,
                    imagePromptLayout, menuButton, navCreate, navCreateIcon, navCreateLabel, navHome, navHomeIcon,
                    navHomeLabel, navSettings, navSettingsIcon, navSettingsLabel, navWork, navWorkIcon, navWorkLabel,
                    quickAskCode, quickAskProject, quickAskUi, resetSettingsButton, resetSoftwareSettingsButton,
                    roomChatContentBinding, roomChatPage, root, saveSettingsButton, selectedFolderText, sendChatButton,
                    settingAccessKey, settingApiKey, settingBaseUrl, settingChatModel, settingFileCount, settingFileLimit,
                    settingImageModel, settingImageUrl, settingMaxTokens, settingSecretKey, settingSystemPrompt,
                    settingTemperature, settingTimeout, settingWorkPrompt, settingsDescriptionText, settingsPage,
                    settingsStatusText, settingsTitleText, sideApiText, sideChat, sideGame, sideHome, sideIntroText,
                    sideModelText, sidePanel, sideSettings, sideShade, softwareAdultModeSwitch,
                    softwareAutoSaveDraftSwitch, softwareCloseSidebarSwitch, softwareDynamicBackgroundSwitch,
                    softwareKeepScreenOnSwitch, softwareSelectableResultSwitch, softwareSettingsButton,
                    softwareSettingsCard, statusSpacer, testApiButton, topBar, workChatHistoryList,
                    workChatHistorySection, workPage, workSearchButton, workThinkButton);
        }
        // Runs only after a break. For example, if the layout has no chatInput, id still holds
        // R.id.chatInput and getResourceName returns a name of the form package:id/chatInput. The
        // name is resolved only here, so successful binds never pay for the lookup.
        String missingId = rootView.getResources().getResourceName(id);
        // Every missing id is reported as a NullPointerException whose message names the resource,
        // while a wrong type surfaces as ClassCastException. Callers can tell the two failures
        // apart by exception type.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
