package ru.talvovan.app_288000059642.network;

public class NetworkFile {
}
