package ru.talvovan.app_288000059642;

public class ChatFragment extends BaseFragment {
}
