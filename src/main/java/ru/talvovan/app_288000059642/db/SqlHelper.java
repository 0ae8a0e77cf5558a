package ru.talvovan.app_288000059642.db;

public class SqlHelper {
}
