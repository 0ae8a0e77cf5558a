package ru.talvovan.app_288000059642.bbcode;

public class Labels {
}
