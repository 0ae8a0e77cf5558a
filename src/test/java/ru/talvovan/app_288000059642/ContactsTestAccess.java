package ru.talvovan.app_288000059642;
public class ContactsTestAccess { public static void signedIn() { ContactsTest.signedIn(); } }
