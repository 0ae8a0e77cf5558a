package ru.talvovan.app_288000059642.database;

public class FlagStorage {
}
